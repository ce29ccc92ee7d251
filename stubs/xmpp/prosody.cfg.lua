-- Prosody configuration for tests and local runs: the XMPP (chat) server that stands in for the
-- app's IM server. Client connections on 127.0.0.1:15222, virtual host "localhost", no TLS,
-- plain-text password login (smack 3.2.1 knows no SCRAM), offline storage on.
-- Data, pid and log go to <project>/target/xmpp, or to $TTT_XMPP_DIR when that is set;
-- $TTT_XMPP_PORT overrides the port.
-- Start: stubs/xmpp/start-prosody.sh. Accounts (user id as node, the user's REST token as
-- password): prosodyctl --config stubs/xmpp/prosody.cfg.lua register <userId> localhost <token>

local here = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$") or "."
if here:sub(1, 1) ~= "/" then
	here = (os.getenv("PWD") or ".") .. "/" .. here
end
local dir = ENV_TTT_XMPP_DIR or (here .. "/../../target/xmpp")
os.execute("mkdir -p '" .. dir .. "/data'")   -- prosodyctl register may run before the server

run_as_root = true            -- CI runs as root
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
certificates = here           -- an existing folder without certificates (TLS is off)
log = { info = dir .. "/prosody.log"; error = dir .. "/prosody.err"; }

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_TTT_XMPP_PORT) or 15222 }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }

modules_enabled = {
	"roster"; "saslauth"; "legacyauth"; "disco"; "ping"; "presence"; "message"; "offline"; "posix";
}
modules_disabled = { "s2s"; "tls"; "http"; "bosh"; "websocket"; }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true   -- smack 3.2.1 logs in with SASL PLAIN over a plain socket
authentication = "internal_plain"     -- also allows legacy (jabber:iq:auth) login, used on devices
storage = "internal"                  -- files under data_path, shared by prosody and prosodyctl

VirtualHost "localhost"
