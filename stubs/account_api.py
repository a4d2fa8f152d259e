#!/usr/bin/env python3
"""Stand-in for the app's account API: a small in-memory replacement on 127.0.0.1:3129
(port from ACCOUNT_API_PORT) for testing the Android app; not the real service.
Accounts, sessions and each customer's records live in memory only (lost on exit); the
fixed catalogue (payment methods, rates, banks, support/community settings) is catalog.json.
Run: python3 stubs/account_api.py   (foreground; Ctrl-C or SIGTERM stops it)
"""
import base64, binascii, hmac, json, os, re, signal, sys, threading, uuid
from datetime import datetime, timezone
from decimal import ROUND_HALF_UP, Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)

MOBILE_RE = re.compile(r"\+971[0-9]{8,9}")
AMOUNT_RE = re.compile(r"[0-9]+(\.[0-9]{1,2})?")
REPLIES_RE = re.compile(r"/support/([0-9A-Za-z-]{1,64})/replies")
MIMES = ("image/jpeg", "image/png", "image/webp", "application/pdf")
MAX_RECEIPT, MAX_BODY, CENT = 5 * 1024 * 1024, 8 * 1024 * 1024, Decimal("0.01")

LOCK = threading.Lock()
COUNTERS = {}
ACCOUNTS = {}      # account id -> account
SESSIONS = {}      # token -> account id
IDEMPOTENT = {}    # (kind, account id, key) -> row
BENEFICIARIES, SENDS, DEPOSITS, COMMUNITY = [], [], [], []
TICKETS, CHATS = {}, {}  # by id; "_"-prefixed keys are private (owner, replies, messages)

class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message

def next_id(prefix, start=1):
    COUNTERS[prefix] = COUNTERS.get(prefix, start - 1) + 1
    return f"{prefix}{COUNTERS[prefix]}"

def now():
    return datetime.now(timezone.utc).replace(microsecond=0).isoformat()

def public(row):
    return {k: v for k, v in row.items() if not k.startswith("_")}

def text(body, key, lo=1, hi=None):
    value = body.get(key)
    value = value.strip() if isinstance(value, str) else ""
    if len(value) < lo or (hi is not None and len(value) > hi):
        raise ApiError(400, f"{key}: {lo}..{hi} characters" if hi else f"{key}: required")
    return value

def decode_size(value, label, max_size=None):
    try:
        size = len(base64.b64decode(value, validate=True)) if isinstance(value, str) else 0
    except (binascii.Error, ValueError):
        raise ApiError(400, f"{label}: invalid base64")
    if size < 1 or (max_size is not None and size > max_size):
        raise ApiError(400, f"{label}: 1..{max_size} bytes required" if max_size else f"{label}: empty")
    return size

def amount(body):
    raw = body.get("amountAed")
    raw = str(raw).strip() if isinstance(raw, (str, int, Decimal)) and not isinstance(raw, bool) else ""
    value = Decimal(raw) if AMOUNT_RE.fullmatch(raw) else Decimal(0)
    if not 0 < value <= 100000:
        raise ApiError(400, "amountAed: positive amount, at most 2 decimals, up to 100000")
    return value.quantize(CENT)

def idem_key(body):
    key = body.get("idempotencyKey")
    if not isinstance(key, str) or not key.strip():
        raise ApiError(400, "idempotencyKey required")
    return key

def me_view(acct):
    return {"id": acct["id"], "name": acct["name"], "mobile": acct["mobile"], "account": {
        "label": "TEST - " + acct["name"], "test_reference": "TEST-" + acct["id"],
        "sample_account_number": "GM-" + re.sub(r"\D", "", acct["mobile"]),
        "sample_qr_enabled": bool(CATALOG.get("sample_qr_enabled"))}}

# ---- handlers: (account or None, body, query[, path id]) -> (status, payload) ----

def register(_, body, __):
    name = text(body, "name")
    mobile, password = body.get("mobile"), body.get("password")
    if not isinstance(mobile, str) or not MOBILE_RE.fullmatch(mobile):
        raise ApiError(400, "mobile must be +971 followed by 8 or 9 digits")
    if not isinstance(password, str) or len(password) < 6:
        raise ApiError(400, "password must be at least 6 characters")
    if body.get("confirmPassword") != password:
        raise ApiError(400, "Passwords do not match")
    if body.get("acceptUnverified") is not True:
        raise ApiError(400, "acceptUnverified must be true")
    docs = body.get("documents")
    docs = docs if isinstance(docs, list) and all(isinstance(d, dict) for d in docs) else []
    if sorted(str(d.get("slot")) for d in docs) not in (["passport"], ["id_back", "id_front"]):
        raise ApiError(400, "documents: one passport, or id_front and id_back")
    stored = []
    for d in docs:
        if d.get("mime") not in MIMES:
            raise ApiError(400, f"{d['slot']}: mime must be one of {', '.join(MIMES)}")
        stored.append({"slot": d["slot"], "mime": d["mime"], "size": decode_size(d.get("data"), d["slot"])})
    if any(a["mobile"] == mobile for a in ACCOUNTS.values()):
        raise ApiError(409, "Mobile already registered")
    acct_id = next_id("C", 1001)
    ACCOUNTS[acct_id] = {"id": acct_id, "name": name, "mobile": mobile, "password": password,
                         "documents": stored, "fixture": body.get("fixture"), "token": None}
    return 201, {"accountCreated": True, "reviewRequired": False}

def login(_, body, __):
    mobile, password = body.get("mobile"), body.get("password")
    for acct in ACCOUNTS.values():
        if isinstance(password, str) and acct["mobile"] == mobile and \
                hmac.compare_digest(acct["password"].encode(), password.encode()):
            SESSIONS.pop(acct["token"], None)  # one session per account: revoke the old token
            acct["token"] = uuid.uuid4().hex
            SESSIONS[acct["token"]] = acct["id"]
            return 200, {"token": acct["token"]}
    raise ApiError(401, "Wrong mobile or password")

def patch_me(acct, body, _):
    acct["name"] = text(body, "name")
    return 200, me_view(acct)

def add_beneficiary(acct, body, _):
    provider = body.get("provider")
    if provider not in CATALOG["providers"]:
        raise ApiError(400, "Unknown provider")
    name, account, bank = text(body, "name"), text(body, "account", 6, 40), ""
    if provider == "Bank":
        bank = body.get("bank")
        if bank not in [b["name"] for b in CATALOG["banks"]]:
            raise ApiError(400, "Unknown bank")
    row = {"id": next_id("B"), "provider": provider, "name": name, "account": account,
           "bank": bank, "_owner": acct["id"]}
    BENEFICIARIES.append(row)
    return 201, public(row)

def create_row(kind, rows, acct, key, fields):
    prior = IDEMPOTENT.get((kind, acct["id"], key))
    if prior is not None:  # a retry of the same request: answer with the first row
        return 200, public(prior)
    stamp = now()
    row = {"id": str(uuid.uuid4()), "transaction_reference": kind + uuid.uuid4().hex[:8].upper(),
           **fields, "created_at": stamp, "updated_at": stamp, "_owner": acct["id"]}
    rows.append(row)
    IDEMPOTENT[(kind, acct["id"], key)] = row
    return 201, public(row)

def send_money(acct, body, _):
    value, key = amount(body), idem_key(body)
    ben = next((b for b in BENEFICIARIES
                if b["_owner"] == acct["id"] and b["id"] == body.get("beneficiaryId")), None)
    if ben is None:
        raise ApiError(400, "Unknown beneficiary")
    rate = next((r for r in CATALOG["provider_rates"] if r["provider"] == ben["provider"]), None)
    if rate is None:
        raise ApiError(400, "No rate set")
    bdt = (value * Decimal(rate["rate"])).quantize(CENT, rounding=ROUND_HALF_UP)
    return create_row("SM", SENDS, acct, key, {
        "amount_aed": str(value), "status": "pending", "provider_snapshot": ben["provider"],
        "receiver_name_snapshot": ben["name"], "receiver_account_snapshot": ben["account"],
        "receiver_bank_snapshot": ben["bank"] if ben["provider"] == "Bank" else None,
        "rate_snapshot": rate["rate"], "fee_aed_snapshot": str(Decimal(rate["fee_aed"]).quantize(CENT)),
        "receiver_bdt": str(bdt)})

def deposit(acct, body, _):
    value, key = amount(body), idem_key(body)
    wanted = body.get("paymentMethodId")
    method = next((m for m in CATALOG["payment_methods"] if wanted in (m["id"], m["name"])), None)
    if method is None:
        raise ApiError(400, "Unknown payment method")
    size = decode_size(body.get("receiptImage"), "receiptImage", MAX_RECEIPT)
    return create_row("DP", DEPOSITS, acct, key, {
        "amount_aed": str(value), "status": "under_review", "payment_method": method["name"],
        "receipt_bytes": size, "_receipt_fixture_key": body.get("receiptFixtureKey")})

def own_rows(rows, newest_first=False):
    return lambda acct, *_: (200, [public(r) for r in (reversed(rows) if newest_first else rows)
                                   if r["_owner"] == acct["id"]])

def create_ticket(acct, body, _):
    subject, message, tid = text(body, "subject"), text(body, "message"), next_id("T")
    TICKETS[tid] = {"id": tid, "subject": subject, "message": message, "status": "open",
                    "created_at": now(), "_owner": acct["id"], "_replies": []}
    return 201, public(TICKETS[tid])

def owned(table, key, acct, what):
    row = table.get(key) if isinstance(key, str) else None
    if row is None or row["_owner"] != acct["id"]:
        raise ApiError(404, f"{what} not found")
    return row

def list_replies(acct, _, __, tid):
    return 200, owned(TICKETS, tid, acct, "Ticket")["_replies"]

def add_reply(acct, body, _, tid):
    ticket = owned(TICKETS, tid, acct, "Ticket")
    reply = {"id": next_id("R"), "message": text(body, "message"), "sender_type": "customer",
             "created_at": now()}
    ticket["_replies"].append(reply)
    return 201, reply

def chat_message(sender, message):
    return {"id": next_id("M"), "sender_type": sender, "message": message, "created_at": now()}

def create_chat(acct, _, __):
    greeting, chat_id = CATALOG["support"]["bot_greeting"], str(uuid.uuid4())
    CHATS[chat_id] = {"chat_id": chat_id, "status": "open", "last_message": greeting,
                      "_owner": acct["id"], "_messages": [chat_message("bot", greeting)]}
    return 201, public(CHATS[chat_id])

def get_chat_messages(acct, _, query):
    chat_id = (query.get("conversation_id") or [""])[0]
    return 200, owned(CHATS, chat_id, acct, "Conversation")["_messages"]

def post_chat_message(acct, body, _):
    chat = owned(CHATS, body.get("conversation_id"), acct, "Conversation")
    chat["last_message"] = text(body, "message", 1, 2000)
    chat["_messages"].append(chat_message("customer", chat["last_message"]))
    return 201, chat["_messages"]

def post_community(acct, body, _):
    settings = CATALOG["community"]
    if not (settings.get("enabled") and settings.get("customer_posting")):
        raise ApiError(403, "Community posting is closed")
    message, language = text(body, "message", 1, 2000), body.get("language")
    if language not in ("en", "bn"):
        raise ApiError(400, "language must be en or bn")
    row = {"id": next_id("P"), "author": acct["name"], "language": language, "message": message,
           "created_at": now()}
    COMMUNITY.append(row)
    return 201, row

def fixed(value):
    return lambda *_: (200, value)

OPEN = {("POST", "/auth/mobile/register"): register, ("POST", "/auth/mobile/login"): login,
        ("POST", "/dev/auth/login"): login}
ROUTES = {
    ("GET", "/me"): lambda acct, *_: (200, me_view(acct)), ("PATCH", "/me"): patch_me,
    ("GET", "/payment-methods"): fixed(CATALOG["payment_methods"]),
    ("GET", "/provider-rates"): fixed(CATALOG["provider_rates"]), ("GET", "/banks"): fixed(CATALOG["banks"]),
    ("GET", "/beneficiaries"): own_rows(BENEFICIARIES), ("POST", "/beneficiaries"): add_beneficiary,
    ("GET", "/send-money-requests"): own_rows(SENDS, True), ("POST", "/send-money-requests"): send_money,
    ("GET", "/deposit-requests"): own_rows(DEPOSITS, True), ("POST", "/deposit-requests/gallery"): deposit,
    ("POST", "/support"): create_ticket, ("GET", "/support/config"): fixed(CATALOG["support"]),
    ("GET", "/support/chat/conversations"): lambda acct, *_: (200, [
        public(c) for c in reversed(CHATS.values()) if c["_owner"] == acct["id"]]),
    ("POST", "/support/chat/conversations"): create_chat,
    ("GET", "/support/chat/messages"): get_chat_messages, ("POST", "/support/chat/messages"): post_chat_message,
    ("GET", "/community/config"): fixed(CATALOG["community"]),
    ("GET", "/community/messages"): lambda *_: (200, [public(m) for m in COMMUNITY]),
    ("POST", "/community/messages"): post_community,
}
REPLY_ROUTES = {"GET": list_replies, "POST": add_reply}

class Handler(BaseHTTPRequestHandler):
    server_version = "AccountApiStandIn/1.0"

    def log_message(self, *args):
        pass

    def send_json(self, status, payload):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            length = -1
        if not 0 <= length <= MAX_BODY:
            self.close_connection = True
            raise ApiError(400, "Bad or too large body")
        return self.rfile.read(length) if length else b""

    def parse_body(self, raw):
        try:
            body = json.loads(raw.decode("utf-8") or "{}", parse_float=Decimal)
        except ValueError:  # includes UnicodeDecodeError
            raise ApiError(400, "Body must be UTF-8 JSON")
        if not isinstance(body, dict):
            raise ApiError(400, "Body must be a JSON object")
        return body

    def dispatch(self):
        try:
            raw, url = self.read_body(), urlsplit(self.path)
            key, extra = (self.command, url.path), ()
            match = REPLIES_RE.fullmatch(url.path)
            func = OPEN.get(key) or ROUTES.get(key)
            if func is None and match and self.command in REPLY_ROUTES:
                func, extra = REPLY_ROUTES[self.command], (match.group(1),)
            if func is None:
                raise ApiError(404, "Not found")
            body = {} if self.command == "GET" else self.parse_body(raw)
            with LOCK:  # one lock for all state; the answer is encoded before it is released
                acct = None
                if key not in OPEN:
                    auth = self.headers.get("Authorization") or ""
                    token = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
                    acct = ACCOUNTS.get(SESSIONS.get(token))
                    if acct is None:
                        raise ApiError(401, "Sign in required")
                status, payload = func(acct, body, parse_qs(url.query), *extra)
                data = json.dumps(payload, ensure_ascii=False).encode()
            self.send_json(status, data)
        except ApiError as error:
            self.send_json(error.status, {"error": error.message})
        except Exception:  # never leave the app without a JSON answer
            self.send_json(500, {"error": "Internal error"})

    do_GET = do_POST = do_PATCH = do_PUT = do_DELETE = do_OPTIONS = dispatch

class Server(ThreadingHTTPServer):
    allow_reuse_address = True
    daemon_threads = True

def main():
    port = int(os.environ.get("ACCOUNT_API_PORT", "3129"))
    server = Server(("127.0.0.1", port), Handler)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"account API stand-in on http://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
