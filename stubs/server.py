# Stand-in for the app's backend (service.example:8090) and the courier tracking page
# (wap.kuaidi100.com), for tests and local runs. Reached as an HTTP proxy; the backend is HTTPS,
# tunnelled with CONNECT, where this stand-in answers with its own certificate (cert.pem).
import argparse, base64, json, os, secrets, ssl, sys, threading, time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

FMT = "%Y-%m-%d %H:%M:%S"
BACKEND, COURIER = "service.example:8090", "wap.kuaidi100.com"
S = {}
tokens = {}  # token -> account
lock = threading.Lock()
HERE = os.path.dirname(os.path.abspath(__file__))
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))


def load(path):
    with open(path, encoding="utf-8") as f:
        S.update(json.load(f))
    reg = S["registry"]
    for o in S["orders"]:
        o.setdefault("Delivers", [])
        for d in o["Devices"]:
            r = reg.get(d["DeviceID"], {})
            for k, v in (("DeviceState", 0), ("TypeName", r.get("TypeName", "")),
                         ("DeviceBatch", r.get("DeviceBatch", "")), ("RepairResult", 0),
                         ("ReplaceID", ""), ("Charges", 0), ("RepairFees", 0.0), ("Demo", "")):
                d.setdefault(k, v)
            d["RepairFees"] = float(d["RepairFees"])


def b64(s):
    return base64.b64decode(s or "").decode("utf-8")


def valid_time(s):
    try:
        datetime.strptime(s, FMT)
        return True
    except (TypeError, ValueError):
        return False


def own(acct, oid):
    for o in S["orders"]:
        if o["OrderID"] == int(oid) and o["account"] == acct:
            return o


def userlogin(q, acct):
    a = S["accounts"].get(q.get("UserAccount"))
    if not a or a["password"] != q.get("UserPassword"):
        return {"Result": -1}
    name = q["UserAccount"]
    for t in [t for t, n in tokens.items() if n == name]:
        del tokens[t]
    t = secrets.token_hex(16)
    tokens[t] = name
    return {"Result": 1, "UserToken": t}


def userupdate(q, acct):
    keys = ["UserName", "UserCountry", "UserProvince", "UserCity", "UserAddress", "UserAltAddress"]
    p = {k: b64(q.get(k)) for k in keys}
    for k in ("UserPostCode", "UserTelephone", "UserMobile"):
        p[k] = q.get(k) or ""
    if not any(p.values()):
        return {"Result": 0}
    S["accounts"][acct]["profile"] = p
    return {"Result": 1}


def neworder(q, acct):
    devs = q.get("Devices") or []
    if not devs:
        return {"Result": -1}
    mode, exp = int(q.get("DeliverMode", 0)), q.get("DeliverExpress") or ""
    if mode == 0 and any(o["DeliverMode"] == 0 and o["DeliverExpress"] == exp for o in S["orders"]):
        return {"Result": -2}
    reg, out = S["registry"], []
    for d in devs:
        r = reg.get(d["DeviceID"], {})
        out.append({"DeviceID": d["DeviceID"], "DeviceState": 0, "TypeName": r.get("TypeName", ""),
                    "DeviceBatch": r.get("DeviceBatch", ""), "RepairResult": 0, "ReplaceID": "",
                    "Charges": 0, "RepairFees": 0.0, "Demo": ""})
    S["orders"].append({
        "OrderID": max([o["OrderID"] for o in S["orders"]] + [0]) + 1, "account": acct,
        "OrderName": b64(q.get("OrderName")), "DeliverTime": time.strftime(FMT),
        "Demo": b64(q.get("Demo")), "DeliverMode": mode,
        "ExpressCompany": b64(q.get("ExpressCompany")), "DeliverExpress": exp,
        "Devices": out, "Delivers": []})
    return {"Result": 1}


def orderquery(q, acct):
    b, e = q.get("BeginTime"), q.get("EndTime")
    res = []
    for o in sorted(S["orders"], key=lambda o: o["OrderID"]):
        if o["account"] != acct:
            continue
        if valid_time(b) and o["DeliverTime"] < b or valid_time(e) and o["DeliverTime"] > e:
            continue
        r = {k: o[k] for k in ("OrderID", "OrderName", "DeliverTime", "Demo", "DeliverMode",
                               "ExpressCompany", "DeliverExpress")}
        for n in range(4):
            r["type%d" % (n + 1)] = sum(d["RepairResult"] == n for d in o["Devices"])
        res.append(r)
    return {"Result": 1, "Orders": res}


def devicequery(q, acct):
    o = own(acct, q.get("OrderID", 0))
    return {"Result": 1, "Devices": o["Devices"] if o else []}


def deleteorder(q, acct):
    ids = [int(x["OrderID"]) for x in q.get("Orders") or []]
    if not all(own(acct, i) for i in ids):
        return {"Result": -1}
    S["orders"] = [o for o in S["orders"] if o["OrderID"] not in ids]
    return {"Result": 1}


def deliverquery(q, acct):
    o = own(acct, q.get("OrderID", 0))
    return {"Result": 1, "Delivers": o["Delivers"] if o else []}


def devicequeryex(q, acct):
    res = []
    for d in q.get("Devices") or []:
        r = S["registry"].get(d["DeviceID"], {})
        res.append({"DeviceID": d["DeviceID"], **{k: r.get(k, "") for k in
                    ("TypeName", "DeviceBatch", "WarrantyExpire")}})
    return {"Result": 1, "Devices": res}


API = {f.__name__: f for f in (userlogin, userupdate, neworder, orderquery, devicequery,
                               deleteorder, deliverquery, devicequeryex)}


def courier_page(code, number):
    ev = S["tracking"].get(code, {}).get(number)
    if ev is None:
        body = ["<p>单号不正确，请核对后再查询</p>"]
    elif not ev:
        body = ["<p>快递公司：%s<br />快递单号：%s<br />查询结果<br />暂无物流信息</p>" % (code, number)]
    else:
        body = ["<p>快递公司：%s<br />快递单号：%s<br />查询结果<br />共%d条记录<br />"
                "时间 / 地点和跟踪进度</p>" % (code, number, len(ev))]
        body += ["<p>%s<br />%s</p>" % (e["time"], e["text"]) for e in ev]
    return "\n".join(['<html><head><meta charset="utf-8"><title>快递查询结果</title></head><body>']
                     + body + ["<p>数据仅供参考</p>", "</body></html>", ""])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def target(self):
        u = urlsplit(self.path)
        host = (u.netloc or self.headers.get("Host", "")).lower()
        if host.endswith(":80"):
            host = host[:-3]
        return host, u

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_CONNECT(self):
        if self.path.lower() != BACKEND:
            return self.send(404, "not found", "text/plain; charset=utf-8")
        self.send_response(200)
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")

    def do_GET(self):
        host, u = self.target()
        if host != COURIER or u.path != "/wap_result.jsp":
            return self.send(404, "not found", "text/plain; charset=utf-8")
        qs = parse_qs(u.query)
        page = courier_page(qs.get("id", [""])[0], qs.get("postid", [""])[0])
        self.send(200, page, "text/html; charset=utf-8")

    def do_POST(self):
        host, u = self.target()
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        name = u.path.strip("/")
        if host != BACKEND or name not in API or not isinstance(self.connection, ssl.SSLSocket):
            return self.send(404, json.dumps({"Result": -1}))
        try:
            q = json.loads(raw.decode("utf-8"))
        except ValueError:
            return self.send(400, json.dumps({"Result": -1}))
        with lock:
            acct = tokens.get(q.get("UserToken"))
            if name != "userlogin" and acct is None:
                return self.send(401, json.dumps({"Result": -1}))
            ans = API[name](q, acct)
            out = json.dumps(ans, ensure_ascii=False)
        self.send(200, out)

    def log_message(self, *a):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=18090)
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    a = ap.parse_args()
    load(a.seed)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("listening on %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
