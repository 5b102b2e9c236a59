"""Stand-in for the Microsoft Fabric REST API and the Azure managed-identity token service, for
trying and testing dm-fabric-cli here.

Python 3 standard library only. Keeps workspaces, connections, mirrored databases and semantic
models in memory, seeded from a JSON data file, and serves under /v1 the calls that the CLI makes,
semantic-model calls as long-running operations. It also answers the App Service style
managed-identity token request (GET /msi/token?resource=...&api-version=..., header
X-IDENTITY-HEADER) that DefaultAzureCredential makes when IDENTITY_ENDPOINT and IDENTITY_HEADER
are set; every /v1 call must carry a bearer token issued there.

    python3 stubs/fabric_server.py --port 8082 --data stubs/fabric-data.json
"""
import argparse
import base64
import json
import re
import secrets
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STATE = {"tokens": set(), "connections": {}, "mirrors": {}, "models": {}, "operations": {}}


def error(code, message):
    return {"requestId": str(uuid.uuid4()), "errorCode": code, "message": message}


def connection_view(connection):
    params = {p["name"]: p["value"] for p in connection["connectionDetails"].get("parameters", [])}
    path = ";".join(params[name] for name in ("server", "database") if name in params)
    return {"id": connection["id"], "displayName": connection["displayName"],
            "connectivityType": connection["connectivityType"],
            "connectionDetails": {"type": connection["connectionDetails"]["type"], "path": path},
            "credentialDetails": {k: v for k, v in connection["credentialDetails"].items() if k != "credentials"}}


def item_view(item):
    return {k: item[k] for k in ("id", "type", "displayName", "description", "workspaceId")}


def tmsl_lines(parts):
    """Returns the parts with model.bim descriptions holding line breaks written as arrays of
    lines, as TMSL writes them."""
    result = []
    for part in parts:
        if part["path"] == "model.bim":
            document = json.loads(base64.b64decode(part["payload"]))
            for table in document.get("model", {}).get("tables", []):
                for element in [table] + table.get("columns", []):
                    if "\n" in (element.get("description") or ""):
                        element["description"] = element["description"].split("\n")
            part = dict(part, payload=base64.b64encode(json.dumps(document).encode()).decode())
        result.append(part)
    return result


class FabricHandler(BaseHTTPRequestHandler):
    seed = {}

    def reply(self, status, body=None, headers=()):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length", 0))
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw) if raw.strip() else {}

    def operation(self, result=None):
        operation_id = str(uuid.uuid4())
        STATE["operations"][operation_id] = {"polls": 0, "result": result}
        location = f"http://{self.headers['Host']}/v1/operations/{operation_id}"
        return self.reply(202, headers=[("Location", location), ("Retry-After", "1"),
                                        ("x-ms-operation-id", operation_id)])

    def token(self, query):
        if self.headers.get("X-IDENTITY-HEADER") != self.seed["identityHeader"]:
            return self.reply(401, {"error": "invalid_request", "error_description": "Wrong X-IDENTITY-HEADER"})
        resource = query.get("resource", [""])[0]
        if not resource or "api-version" not in query:
            return self.reply(400, {"error": "invalid_request", "error_description": "resource and api-version required"})
        token = secrets.token_urlsafe(32)
        STATE["tokens"].add(token)
        return self.reply(200, {"access_token": token, "expires_on": str(int(time.time()) + 3600),
                                "resource": resource, "token_type": "Bearer"})

    def handle_any(self, method):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if method == "GET" and url.path == "/msi/token":
            return self.token(query)
        bearer = self.headers.get("Authorization", "")
        if not bearer.startswith("Bearer ") or bearer[len("Bearer "):] not in STATE["tokens"]:
            return self.reply(401, error("TokenNotProvided", "A bearer token issued by /msi/token is required"))
        parts = url.path.rstrip("/").split("/")[2:] if url.path.startswith("/v1/") else None
        if not parts:
            return self.reply(404, error("NotFound", f"Not found: {url.path}"))
        if parts[0] == "operations":
            return self.operations(parts[1:])
        if parts[0] == "connections":
            return self.connections(method, parts[1:])
        if parts[0] == "workspaces":
            if len(parts) == 1 and method == "GET":
                return self.reply(200, {"value": self.seed["workspaces"]})
            if parts[1] not in {w["id"] for w in self.seed["workspaces"]}:
                return self.reply(404, error("WorkspaceNotFound", f"Workspace {parts[1]} not found"))
            if len(parts) > 2 and parts[2] in ("mirroredDatabases", "semanticModels"):
                return self.items(method, parts[1], parts[2], parts[3:])
        return self.reply(404, error("NotFound", f"Not found: {method} {url.path}"))

    def operations(self, parts):
        operation = STATE["operations"].get(parts[0])
        if operation is None:
            return self.reply(404, error("OperationNotFound", f"Operation {parts[0]} not found"))
        if len(parts) == 2 and parts[1] == "result" and operation["result"] is not None:
            return self.reply(200, operation["result"])
        operation["polls"] += 1
        if operation["polls"] == 1:
            return self.reply(200, {"status": "Running", "percentComplete": 50})
        headers = [("Location", f"http://{self.headers['Host']}/v1/operations/{parts[0]}/result")] \
            if operation["result"] is not None else []
        return self.reply(200, {"status": "Succeeded", "percentComplete": 100}, headers)

    def connections(self, method, parts):
        if method == "GET" and not parts:
            return self.reply(200, {"value": [connection_view(c) for c in STATE["connections"].values()]})
        if method == "POST" and not parts:
            connection = dict(self.body(), id=str(uuid.uuid4()))
            if any(c["displayName"] == connection["displayName"] for c in STATE["connections"].values()):
                return self.reply(409, error("DuplicateConnectionName", "A connection with this name exists"))
            STATE["connections"][connection["id"]] = connection
            return self.reply(201, connection_view(connection))
        if method == "PATCH" and len(parts) == 1:
            if parts[0] not in STATE["connections"]:
                return self.reply(404, error("ConnectionNotFound", f"Connection {parts[0]} not found"))
            STATE["connections"][parts[0]].update(self.body())
            return self.reply(200, connection_view(STATE["connections"][parts[0]]))
        return self.reply(404, error("NotFound", f"Not found: {method} connections/{'/'.join(parts)}"))

    def items(self, method, workspace_id, kind, parts):
        store = STATE["mirrors" if kind == "mirroredDatabases" else "models"]
        in_workspace = {i: item for i, item in store.items() if item["workspaceId"] == workspace_id}
        if not parts:
            if method == "GET":
                return self.reply(200, {"value": [item_view(i) for i in in_workspace.values()]})
            if method == "POST":
                return self.create(workspace_id, kind, store, in_workspace)
        elif parts[0] in in_workspace:
            item = in_workspace[parts[0]]
            action = parts[1] if len(parts) > 1 else None
            if method == "GET" and action is None:
                return self.reply(200, self.mirror_view(item) if kind == "mirroredDatabases" else item_view(item))
            if method == "POST" and action in ("getDefinition", "updateDefinition", "startMirroring", "getMirroringStatus"):
                return self.item_action(kind, item, action)
        else:
            return self.reply(404, error("EntityNotFound", f"Item {parts[0]} not found in workspace {workspace_id}"))
        return self.reply(404, error("NotFound", f"Not found: {method} {kind}/{'/'.join(parts)}"))

    def create(self, workspace_id, kind, store, in_workspace):
        body = self.body()
        if any(i["displayName"] == body.get("displayName") for i in in_workspace.values()):
            return self.reply(409, error("ItemDisplayNameAlreadyInUse", "An item with this name exists"))
        item = {"id": str(uuid.uuid4()), "type": "MirroredDatabase" if kind == "mirroredDatabases" else "SemanticModel",
                "displayName": body.get("displayName"), "description": body.get("description"),
                "workspaceId": workspace_id, "parts": body.get("definition", {}).get("parts", []),
                "status": "Initialized"}
        store[item["id"]] = item
        if kind == "mirroredDatabases":
            return self.reply(201, item_view(item))
        return self.operation()

    def mirror_view(self, item):
        return dict(item_view(item), properties={
            "oneLakeTablesPath": f"https://onelake.localhost/{item['workspaceId']}/{item['id']}/Tables",
            "sqlEndpointProperties": {"connectionString": f"{item['workspaceId']}.datawarehouse.fabric.localhost",
                                      "id": str(uuid.uuid5(uuid.NAMESPACE_URL, item["id"])),
                                      "provisioningStatus": "Success"}})

    def item_action(self, kind, item, action):
        body = self.body()
        if action == "getDefinition":
            if kind == "mirroredDatabases":
                return self.reply(200, {"definition": {"parts": item["parts"]}})
            return self.operation({"definition": {"parts": tmsl_lines(item["parts"])}})
        if action == "updateDefinition":
            sent = {p["path"]: p for p in body.get("definition", {}).get("parts", [])}
            item["parts"] = [sent.pop(p["path"], p) for p in item["parts"]] + list(sent.values())
            return self.reply(200) if kind == "mirroredDatabases" else self.operation()
        if kind != "mirroredDatabases":
            return self.reply(404, error("NotFound", f"{action} is for mirrored databases"))
        if action == "startMirroring":
            item["status"] = "Starting"
            return self.reply(200)
        status = item["status"]
        if status == "Starting":
            item["status"] = "Running"
        return self.reply(200, {"status": status})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PATCH(self):
        self.handle_any("PATCH")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8082)
    parser.add_argument("--data", default="stubs/fabric-data.json")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as data:
        FabricHandler.seed = json.load(data)
    server = ThreadingHTTPServer(("localhost", args.port), FabricHandler)
    print(f"Fabric stand-in listening on http://localhost:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
