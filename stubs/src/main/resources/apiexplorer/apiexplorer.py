"""Stand-in for the API explorer generator: the script the endpoint runs after each build that changes its metadata.

Arguments (from the endpoint): -m <JSON-RPC URL>, -rn <REST URL>, -o <output directory> and
generator options. Reads the services the JSON-RPC URL lists and the REST routes the endpoint
publishes (GET on the REST URL) and writes them, with the addresses it was given, to
<output directory>/apiexplorer.json; fails when the JSON-RPC URL gives no service list.
"""
import json
import os
import sys
import urllib.error
import urllib.request


def arg(name):
    args = sys.argv[1:]
    return args[args.index(name) + 1] if name in args and args.index(name) + 1 < len(args) else None


def fetch(url):
    try:
        with urllib.request.urlopen(url, timeout=30) as resp:
            body = resp.read().decode("utf-8", "replace")
            status = resp.status
    except urllib.error.HTTPError as e:
        body = e.read().decode("utf-8", "replace")
        status = e.code
    except (urllib.error.URLError, OSError) as e:
        return None, str(e)
    try:
        return status, json.loads(body)
    except ValueError:
        return status, body


def main():
    metadata_url, rest_url, out_dir = arg("-m"), arg("-rn"), arg("-o")
    if not out_dir:
        print("no output directory (-o)", file=sys.stderr)
        return 2
    status, routes = fetch(rest_url) if rest_url else (None, None)
    services = list_services(metadata_url) if metadata_url else None
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, "apiexplorer.json"), "w") as f:
        json.dump({"metadata_url": metadata_url, "rest_url": rest_url, "services": services,
                   "rest_status": status, "rest_routes": routes}, f, indent=2)
    return 0 if services is not None else 1


def list_services(metadata_url):
    """The services the JSON-RPC URL lists (its introspection service), or None."""
    request = {"jsonrpc": "2.0", "id": 1, "method": "invoke",
               "params": {"serviceId": "com.vmware.vapi.std.introspection.service", "operationId": "list",
                          "input": {}, "ctx": {"appCtx": {}, "securityCtx": None}}}
    try:
        req = urllib.request.Request(metadata_url, data=json.dumps(request).encode("utf-8"),
                                     headers={"Content-Type": "application/json"})
        with urllib.request.urlopen(req, timeout=30) as resp:
            answer = json.loads(resp.read().decode("utf-8"))
    except (urllib.error.URLError, OSError, ValueError):
        return None
    output = answer.get("result", {}).get("output")
    return output if isinstance(output, list) else None


if __name__ == "__main__":
    sys.exit(main())
