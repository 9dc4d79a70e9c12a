-- Server stand-in for the app's tests and tries: a local prosody on 127.0.0.1:5222 with plain
-- logins and seeded accounts (see data/). stubs/start-server starts it from a copy of data/,
-- with data_path and pidfile set ahead of these lines.
run_as_root = true
log = { { levels = { min = "warn" }, to = "console" } }
modules_enabled = { "roster", "saslauth", "disco", "ping" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

VirtualHost "localhost"
VirtualHost "gmail.com"
VirtualHost "messenger.example"
