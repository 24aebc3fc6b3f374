-- The XMPP server for runs and tests on this machine: Debian's prosody, serving the app's IM
-- host (the im_server string, localhost) on loopback port 9222, the port the app's
-- PresenceIMHandler connects to. Accounts are plain users of localhost, opened by the backend
-- stand-in's sign-up (prosodyctl register) with the number and password the app logs in with.
-- The presence gateway vsip.localhost, which the app registers with after login, is the backend
-- stand-in's component (backend.PresenceGateway), connecting on port 9223.
-- Everything it writes lives under /tmp/zaldatia-xmpp, so it runs without root; one server serves
-- every run on this machine. backend.Xmpp (and so every device run) starts it when it is not running:
--   prosodyctl --config stubs/xmpp/prosody.cfg.lua start
-- and `... stop` stops it.

run_as_root = true
pidfile = "/tmp/zaldatia-xmpp/prosody.pid"
data_path = "/tmp/zaldatia-xmpp/data"
log = { info = "/tmp/zaldatia-xmpp/prosody.log" }
certificates = "/tmp/zaldatia-xmpp"

interfaces = { "127.0.0.1" }
c2s_ports = { 9222 }
component_interfaces = { "127.0.0.1" }
component_ports = { 9223 }

modules_enabled = { "roster", "saslauth", "disco", "posix" }
modules_disabled = { "s2s" }

authentication = "internal_hashed"
-- No certificates, so no TLS: smack 3.2.1 logs in with SASL PLAIN over the loopback.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "localhost"

Component "vsip.localhost"
	component_secret = "vsip"
