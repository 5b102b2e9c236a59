"""Stand-in for a DM server and its Keycloak, for trying and testing dm-fabric-cli here.

Python 3 standard library only. Serves, under any path prefix, the DM REST calls that the CLI
makes (probe, data locations, data models, datasources) from the store in a JSON data file, and
the Keycloak OpenID discovery document and client-credentials token endpoint of the realm named
there. A DM call needs the API-Key header of the data file, or a bearer token that this stand-in
issued; otherwise it answers 401.

    python3 stubs/dm_server.py --port 8081 --data stubs/dm-data.json
"""
import argparse
import json
import re
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

ISSUED_TOKENS = set()


class DmHandler(BaseHTTPRequestHandler):
    store = {}

    def reply(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def realm_base(self, realm):
        return f"http://{self.headers['Host']}/auth/realms/{realm}"

    def authorized(self):
        auth = self.store["auth"]
        if self.headers.get("API-Key") is not None:
            return self.headers["API-Key"] == auth["apiKey"]
        bearer = self.headers.get("Authorization", "")
        return bearer.startswith("Bearer ") and bearer[len("Bearer "):] in ISSUED_TOKENS

    def do_GET(self):
        path = unquote(self.path.split("?")[0])
        realm = re.fullmatch(r"/auth/realms/([^/]+)/\.well-known/openid-configuration", path)
        if realm:
            if realm.group(1) != self.store["auth"]["realm"]:
                return self.reply(404, {"error": "Realm does not exist"})
            base = self.realm_base(realm.group(1))
            return self.reply(200, {"issuer": base,
                                    "authorization_endpoint": base + "/protocol/openid-connect/auth",
                                    "token_endpoint": base + "/protocol/openid-connect/token",
                                    "userinfo_endpoint": base + "/protocol/openid-connect/userinfo"})
        match = re.fullmatch(r".*?/api/rest/(.*)", path)
        if not match:
            return self.reply(404, {"error": f"Not found: {path}"})
        resource = match.group(1)
        if resource == "probes/started":
            return self.reply(204)
        if not self.authorized():
            return self.reply(401, {"error": "Unauthorized: missing or wrong API key or bearer token"})
        locations = {dl["name"]: dl for dl in self.store["dataLocations"]}
        if resource == "data-locations":
            return self.reply(200, list(locations.values()))
        one = re.fullmatch(r"data-locations/([^/]+)(/get-data-model)?", resource)
        if one and one.group(1) in locations:
            if one.group(2):
                return self.reply(200, self.store["dataModels"][one.group(1)])
            return self.reply(200, locations[one.group(1)])
        datasource = re.fullmatch(r"admin/datasources/([^/]+)", resource)
        if datasource and datasource.group(1) in self.store["datasources"]:
            return self.reply(200, self.store["datasources"][datasource.group(1)])
        return self.reply(404, {"error": f"Not found: {resource}"})

    def do_POST(self):
        path = unquote(self.path.split("?")[0])
        realm = re.fullmatch(r"/auth/realms/([^/]+)/protocol/openid-connect/token", path)
        if not realm or realm.group(1) != self.store["auth"]["realm"]:
            return self.reply(404, {"error": f"Not found: {path}"})
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        auth = self.store["auth"]
        if form.get("grant_type") != "client_credentials":
            return self.reply(400, {"error": "unsupported_grant_type"})
        if form.get("client_id") != auth["clientId"] or form.get("client_secret") != auth["clientSecret"]:
            return self.reply(401, {"error": "invalid_client", "error_description": "Invalid client credentials"})
        token = secrets.token_urlsafe(32)
        ISSUED_TOKENS.add(token)
        return self.reply(200, {"access_token": token, "token_type": "Bearer", "expires_in": 300})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8081)
    parser.add_argument("--data", default="stubs/dm-data.json")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as data:
        DmHandler.store = json.load(data)
    server = ThreadingHTTPServer(("localhost", args.port), DmHandler)
    print(f"DM stand-in listening on http://localhost:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
