#!/usr/bin/env python3
"""Stand-in for the two-port cable tester (no hardware exists here).

A plain stand-in of the device for running and testing Cable Test Studio: it answers the UDP
locate request, serves the tester's text commands over framed TCP (and, when asked, Telnet, REST
and a serial pseudo-terminal), keeps the state the commands change and runs a simulated cable
test. It binds 127.0.0.1 only. Python 3 standard library only.

    python3 stubs/tester_standin.py [--serial QTL2250-01-042] [--processor CT2250-FW]
        [--processor-rev 1.20] [--fpga-rev 1.10] [--no-cable] [--tcp-port 9760]
        [--telnet-port N] [--rest-port N] [--serial-link /dev/ttyUSB9] [--test-seconds 6]
"""
import argparse
import math
import os
import signal
import socket
import socketserver
import sys
import threading
import time
import tty
from urllib.parse import unquote

HOST = "127.0.0.1"
LOCATE_PORT = 30303
LANES = ["a0", "a1", "a2", "a3", "b0", "b1", "b2", "b3"]
SUBTESTS = [("EEPROM", 0.0, 0.1), ("LINK-MAPPING", 0.1, 0.25), ("TRAINING", 0.25, 0.4),
            ("EYE-HEIGHT", 0.4, 0.55), ("EYE-SCAN", 0.55, 0.7), ("BERT", 0.7, 1.0)]
SIDEBANDS = ["perst", "clkreq", "wake", "smclk"]
AUTO = ["AUTO:ENABLE", "AUTO:MAP:ENABLE", "AUTO:TRAIN:ENABLE", "AUTO:EEDECODE:ENABLE",
        "AUTO:EYESCAN:ENABLE", "AUTO:EYEHEIGHT:ENABLE", "AUTO:BERT:ENABLE"]
EYE_RANGE = 16


class Tester:
    """The device state the commands read and change, and the simulated test."""

    def __init__(self, opts):
        self.opts = opts
        self.lock = threading.Lock()
        self.speed = "25.7g"
        self.bert_rate = "1.0E-12"
        self.eye_rate = {lane: "1.0E-6" for lane in LANES}
        self.auto = {name: name != "AUTO:EEDECODE:ENABLE" for name in AUTO}
        self.cable = not opts.no_cable
        self.regs = {0x02BC: 0x0100, 0x02BD: 0x0000}
        for lane in range(8):
            self.regs[0x1410 + lane] = (20 << 10) | (6 << 5) | 7
        self.started = None      # time the running or last test started
        self.ever_run = False
        self.interrupts = []
        self.complete_sent = False

    # --- the simulated test -------------------------------------------------------------
    def fraction(self):
        if self.started is None:
            return 0.0
        return min(1.0, (time.time() - self.started) / self.opts.test_seconds)

    def update(self):
        """Called under the lock before every reply: finishes the test once its time is up."""
        if self.started is not None and self.fraction() >= 1.0 and not self.complete_sent:
            self.complete_sent = True
            self.interrupts.append("COMPLETE")

    def state(self):
        if self.started is None:
            return "IDLE"
        return "PASS" if self.fraction() >= 1.0 else "RUNNING"

    def done(self, name):
        for test, _, end in SUBTESTS:
            if test == name:
                return self.started is not None and self.fraction() >= end
        return False

    def bert_time(self):
        start = SUBTESTS[-1][1]
        return max(0.0, self.fraction() - start) * self.opts.test_seconds * 10

    # --- replies ------------------------------------------------------------------------
    def idn(self):
        o = self.opts
        return ["Family: Cable Tester", "Name: CT-2250", "Part#: 2250-01",
                "Processor: %s, %s" % (o.processor, o.processor_rev), "Bootloader: CT-BOOT, 1.00",
                "FPGA 1: CT-FPGA, %s" % o.fpga_rev, "Serial#: %s" % o.serial]

    def command(self, line):
        """The reply lines to one command line (the ">" prompt is added by the transport)."""
        with self.lock:
            self.update()
            return self._command(line.strip())

    def _command(self, cmd):
        up = cmd.upper()
        words = cmd.split()
        if up == "*SERIAL?":
            return [self.opts.serial]
        if up == "*IDN?":
            return self.idn()
        if up == "LINK:SPEED?":
            return [self.speed]
        if up.startswith("LINK:SPEED ") and len(words) == 2:
            self.speed = words[1]
            return ["OK"]
        if up == "LINK:NAMES:XML?":
            return xml("<LinkNames>" + "".join(
                "<Port><Name>%s</Name>%s</Port>" % (p.upper(), "".join("<Link>%s</Link>" % l.upper()
                                                                      for l in LANES if l[0] == p))
                for p in "ab") + "</LinkNames>")
        if up == "LINK:XML?":
            return xml(self.link_xml())
        if up == "RUN:STAT:XML?":
            return xml(self.stat_xml())
        if up == "RUN:INT?":
            ints, self.interrupts = self.interrupts, []
            return [",".join(ints) if ints else "NONE"]
        if up == "RUN:PROG?":
            return ["%d%%" % int(self.fraction() * 100)]
        if up == "RUN:TEST":
            self.started, self.complete_sent, self.ever_run = time.time(), False, True
            self.interrupts.append("TEST_RUN")
            return ["OK"]
        if up == "RUN:TEST?":
            return [self.state()]
        if up == "RUN:STOP":
            if self.state() == "RUNNING":
                self.started = None
            return ["OK"]
        if up == "BERT:XML?":
            return xml(self.bert_xml())
        if up == "BERT:RATE?":
            return [self.bert_rate]
        if up.startswith("BERT:RATE ") and len(words) == 2:
            self.bert_rate = words[1]
            return ["OK"]
        if up.startswith("EYE:"):
            return self.eye_command(cmd)
        if up.startswith("CABLE:"):
            parts = up.split(":")
            if len(parts) == 3 and parts[2] == "PRESENT?" and parts[1] in ("A", "B"):
                return ["YES" if self.cable else "NO"]
            if len(parts) == 4 and parts[2:] == ["EEPROM", "XML?"] and parts[1] in ("A", "B"):
                return xml(eeprom_xml(parts[1], self.opts.serial))
        if words and words[0].upper() in ("READ", "REG:READ") and len(words) == 2:
            return ["0x%04x" % self.register(int(words[1], 16))]
        if words and words[0].upper() in ("WRITE", "REG:WRITE") and len(words) == 3:
            self.regs[int(words[1], 16)] = int(words[2], 16) & 0xFFFF
            return ["OK"]
        if up in ("AUTO:ENABLE:ON", "AUTO:ENABLE:OFF"):
            self.auto["AUTO:ENABLE"] = up.endswith("ON")
            return ["OK"]
        if up.endswith("?") and up[:-1] in self.auto:
            return ["ON" if self.auto[up[:-1]] else "OFF"]
        if len(words) == 2 and words[0].upper() in self.auto and words[1].upper() in ("ON", "OFF"):
            self.auto[words[0].upper()] = words[1].upper() == "ON"
            return ["OK"]
        return ["FAIL: unknown command " + cmd]

    def register(self, addr):
        lane, word = (addr - 0x300) // 0x10, (addr - 0x300) % 0x10
        if 0 <= lane < 8 and 1 <= word <= 3:     # sample counter, three words, lowest first
            count = int(self.bert_time() * float(self.speed.rstrip("gG") or 0) * 1e9 / 128)
            return (count >> (16 * (word - 1))) & 0xFFFF
        return self.regs.get(addr, 0)

    def link_status(self):
        if self.started is None:
            return "IDLE"
        if not self.done("LINK-MAPPING"):
            return "MAPPING"
        return "TRAINED" if self.done("TRAINING") else "TRAINING"

    def link_xml(self):
        mapped = self.done("LINK-MAPPING")
        links = "".join(
            "<Link><Name>%s</Name><Pattern>PRBS31</Pattern><PatternOffset>0</PatternOffset>"
            "<MappedRx>%s</MappedRx><Status>%s</Status></Link>"
            % (l.upper(), (("b" if l[0] == "a" else "a") + l[1]).upper() if mapped else "UNKNOWN",
               self.link_status()) for l in LANES)
        sidebands = "".join(
            "<Sideband><Name>%s_%s</Name><MappedRx>%s</MappedRx><Status>%s</Status></Sideband>"
            % (s, p, "%s_%s" % (s, "b" if p == "a" else "a") if mapped else "",
               "DIRECT_CONNECT" if mapped else "UNTESTED") for s in SIDEBANDS for p in "ab")
        return ("<LinkStatus><Speed>%s</Speed><Protocol>PCIE</Protocol><Links>%s</Links>"
                "<Sidebands>%s</Sidebands></LinkStatus>" % (self.speed, links, sidebands))

    def stat_xml(self):
        out = "<TestStatus>%s</TestStatus>" % self.state()
        for name, start, end in SUBTESTS:
            if self.started is None or self.fraction() < start:
                out += "<SubTest><TestName>%s</TestName><TestStatus>NOTRUN</TestStatus></SubTest>" % name
            elif self.fraction() < end:
                out += "<SubTest><TestName>%s</TestName><TestStatus>RUNNING</TestStatus></SubTest>" % name
            else:
                out += ("<SubTest><TestName>%s</TestName><TestStatus>COMPLETE</TestStatus>"
                        "<TestResult>PASSED</TestResult></SubTest>" % name)
        return out

    def bert_xml(self):
        t = self.bert_time()
        bits = t * float(self.speed.rstrip("gG") or 0) * 1e9
        status = "RUNNING" if self.state() == "RUNNING" and t > 0 else ("COMPLETE" if t > 0 else "IDLE")
        return "<Bert>" + "".join(
            "<Link><Name>%s</Name><Status>%s</Status><Errors>%d</Errors><Bits>%d</Bits>"
            "<Time>%.2f</Time><Rate>0</Rate></Link>" % (l.upper(), status, int(t * i / 4), bits, t)
            for i, l in enumerate(LANES)) + "</Bert>"

    def eye_command(self, cmd):
        parts = cmd.split(":", 2)
        lane = parts[1].lower() if len(parts) == 3 else ""
        if lane not in LANES:
            return ["FAIL: bad lane " + cmd]
        rest = parts[2].strip()
        if rest.upper() == "RATE?":
            return [self.eye_rate[lane]]
        if rest.upper().startswith("RATE ") and len(rest.split()) == 2:
            self.eye_rate[lane] = rest.split()[1]
            return ["OK"]
        if rest.upper() == "XML?":
            if not self.done("EYE-SCAN"):
                status = "FAIL:BUSY" if self.state() == "RUNNING" else "IDLE"
                return xml("<Eye><Link>%s</Link><Status>%s</Status></Eye>" % (lane.upper(), status))
            return xml(eye_xml(lane, LANES.index(lane), self.eye_rate[lane]))
        return ["FAIL: unknown command " + cmd]


def xml(body):
    return ['<?xml version="1.0" encoding="UTF-8"?>', "<XmlResponse>%s</XmlResponse>" % body]


def eeprom_xml(port, serial):
    vendor, part, sn = "Standin Cables", "SC-QSFP28-1M", "SN%s%s" % (serial[-3:], port)
    page = bytearray(128)
    page[0] = 0x11
    for offset, text in ((20, vendor), (40, part), (68, sn)):
        page[offset:offset + 16] = text.ljust(16).encode()
    decode = [("Identifier", "QSFP28"), ("VendorName", vendor), ("VendorOUI", "00-11-22"),
              ("VendorPart", part), ("VendorRev", "A1"), ("VendorSerial", sn),
              ("DateCode", "261201"), ("Length", "1 m")]
    return ("<Eeprom><Cable>%d</Cable><Params><Pages>1</Pages><PageBytes>128</PageBytes></Params>"
            "<Page><Number>0</Number><Data>%s</Data></Page><Decode>%s</Decode></Eeprom>"
            % ("AB".index(port), page.hex().upper(),
               "".join("<DecodeProperty><Name>%s</Name><Value>%s</Value></DecodeProperty>" % p
                       for p in decode)))


def eye_xml(lane, index, rate):
    """One eye in the device's run-length form: columns from the centre outwards (mid, mid+1,
    mid-1, ...), each from the centre row down and round; 0 and FFFF words are followed by their
    repeat count less one."""
    r = EYE_RANGE
    order = [r]
    for d in range(1, r + 1):
        order += [r + d, r - d]
    words = []
    opening = 0.55 + index * 0.02
    for x in order:
        for y in list(range(r, 2 * r + 1)) + list(range(0, r)):
            dist = math.hypot((x - r) / r, (y - r) / r)
            value = 0 if dist < opening else min(0xFFFE, int((dist - opening) * 90000))
            words += ["0000", "0000"] if value == 0 else ["%04X" % value]
    height = 2 * r * opening * 5 / math.sqrt(2)
    return ("<Eye><Link>%s</Link><Status>COMPLETE</Status><Height>%.1f</Height><Params>"
            "<DataFormat>RLE16</DataFormat><MvPerStep>5 mV</MvPerStep><VertStep>1</VertStep>"
            "<HorizStep>1</HorizStep><VertRange>%d</VertRange><HorizRange>%d</HorizRange>"
            "<PreScale>1</PreScale><DataWidth>16</DataWidth><DataWords>%d</DataWords>"
            "<TargetRate>%s</TargetRate></Params><Data>%s</Data></Eye>"
            % (lane.upper(), height, r, r, len(words), rate, "".join(words)))


def reply(tester, line):
    return "\r\n".join(tester.command(line)) + "\r\n>"


# --- transports -------------------------------------------------------------------------
def locate_packet(opts, ports):
    def record(code, value):
        return bytes([code]) + value + b"\r\n"
    pkt = record(0x04, b"ct-standin") + record(0x05, bytes([127, 0, 0, 1]))
    pkt += record(0x83, opts.serial.encode()) + record(0x89, opts.product.encode())
    pkt += record(0x80, opts.processor_rev.encode()) + record(0x82, opts.fpga_rev.encode())
    for code, port in ((0x85, ports["tcp"]), (0x84, ports["rest"]), (0x8A, ports["telnet"])):
        if port:
            pkt += record(code, str(port).encode())
    return pkt + b"\x01"


def serve_locate(opts, ports):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((HOST, LOCATE_PORT))
    while True:
        _, sender = sock.recvfrom(2048)
        sock.sendto(locate_packet(opts, ports), sender)


class TcpHandler(socketserver.BaseRequestHandler):
    """Frames of a two-byte little-endian length and a payload, both ways; FF FF frames are the
    client's acknowledgements and are ignored."""

    def handle(self):
        data = b""
        while True:
            chunk = self.request.recv(4096)
            if not chunk:
                return
            # acknowledge at once, so the client's next small write is not held back (Nagle)
            self.request.setsockopt(socket.IPPROTO_TCP, socket.TCP_QUICKACK, 1)
            data += chunk
            while len(data) >= 2 and len(data) >= 2 + (data[0] | data[1] << 8):
                size = data[0] | data[1] << 8
                payload, data = data[2:2 + size], data[2 + size:]
                if payload == b"\xff\xff":
                    continue
                out = reply(self.server.tester, payload.decode(errors="replace")).encode()
                self.request.sendall(bytes([len(out) & 0xFF, len(out) >> 8 & 0xFF]) + out)


class TelnetHandler(socketserver.StreamRequestHandler):
    """Plain text: a banner ending in ">", then each command line is echoed and answered."""

    def handle(self):
        self.wfile.write(("Cable tester stand-in %s, telnet session\r\n>" % self.server.tester.opts.serial).encode())
        for raw in self.rfile:
            line = raw.decode(errors="replace").strip()
            if line:
                self.wfile.write((line + "\r\n" + reply(self.server.tester, line)).encode())


class RestHandler(socketserver.StreamRequestHandler):
    """GET /<command> (spaces as %20); the body is the reply lines and the ">" line, then close."""

    def handle(self):
        request = self.rfile.readline().decode(errors="replace").split()
        while self.rfile.readline().strip():
            pass
        if len(request) < 2 or request[0] != "GET":
            self.wfile.write(b"HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n")
            return
        body = reply(self.server.tester, unquote(request[1][1:])).encode()
        self.wfile.write(b"HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: %d\r\n"
                         b"Connection: close\r\n\r\n" % len(body) + body)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def serve_serial(tester, master):
    """Pseudo-terminal: each command line is echoed, then answered with lines ending "\\r\\n>"."""
    line = b""
    while True:
        try:
            chunk = os.read(master, 1024)
        except OSError:
            time.sleep(0.1)
            continue
        for b in chunk:
            if b in (10, 13):
                if line.strip():
                    text = line.decode(errors="replace").strip()
                    os.write(master, (text + "\r\n" + reply(tester, text)).encode())
                line = b""
            else:
                line += bytes([b])


def main():
    p = argparse.ArgumentParser(description="Cable tester stand-in on 127.0.0.1")
    p.add_argument("--serial", default="QTL2250-01-042", help="serial number the unit reports")
    p.add_argument("--product", default="Cable Tester 2250 (stand-in)", help="product string")
    p.add_argument("--processor", default="CT2250-FW", help="processor (firmware) part number")
    p.add_argument("--processor-rev", default="1.20", help="processor (firmware) revision")
    p.add_argument("--fpga-rev", default="1.10", help="FPGA revision")
    p.add_argument("--no-cable", action="store_true", help="report no cable present")
    p.add_argument("--tcp-port", type=int, default=9760, help="framed TCP port (0: any free port)")
    p.add_argument("--telnet-port", type=int, default=-1, help="Telnet port (0: any free port; off when not given)")
    p.add_argument("--rest-port", type=int, default=-1, help="REST port (0: any free port; off when not given)")
    p.add_argument("--serial-link", help="make a pseudo-terminal and link it here, e.g. /dev/ttyUSB9")
    p.add_argument("--test-seconds", type=float, default=6.0, help="length of a simulated test")
    opts = p.parse_args()

    tester = Tester(opts)
    ports = {"tcp": 0, "rest": 0, "telnet": 0}
    for name, port, handler in (("tcp", opts.tcp_port, TcpHandler), ("telnet", opts.telnet_port, TelnetHandler),
                                ("rest", opts.rest_port, RestHandler)):
        if port >= 0:
            server = Server((HOST, port), handler)
            server.tester = tester
            ports[name] = server.server_address[1]
            threading.Thread(target=server.serve_forever, daemon=True).start()
    if opts.serial_link:
        master, slave = os.openpty()
        tty.setraw(slave)
        if os.path.lexists(opts.serial_link):
            os.unlink(opts.serial_link)
        os.symlink(os.ttyname(slave), opts.serial_link)
        threading.Thread(target=serve_serial, args=(tester, master), daemon=True).start()
    threading.Thread(target=serve_locate, args=(opts, ports), daemon=True).start()

    def stop(*_):
        if opts.serial_link and os.path.islink(opts.serial_link):
            os.unlink(opts.serial_link)
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("stand-in %s ready: %s" % (opts.serial, " ".join("%s=%d" % kv for kv in ports.items() if kv[1])), flush=True)
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
