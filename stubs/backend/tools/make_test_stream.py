#!/usr/bin/env python3
"""Writes the backend's small live test stream (HLS, MPEG-TS segments of ADTS AAC frames whose
payload is silence-sized filler; the player parses their timing, no decoder is needed):
  data/media/live/local-dai-key/master.m3u8  the live stream the DAI stand-in resolves for the
  settings' daiKey (no end tag). The trays' segment stream is the SDK's data/media/test.
Run from stubs/backend: python3 tools/make_test_stream.py"""
import os

SAMPLE_RATE_INDEX, SAMPLE_RATE, FRAME_SAMPLES = 4, 44100, 1024  # 44.1 kHz, AAC LC frames
PMT_PID, AUDIO_PID = 0x1000, 0x101


def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc


def section(table_id, table_ext, body):
    length = 5 + len(body) + 4
    head = bytes([table_id, 0xB0 | (length >> 8), length & 0xFF, table_ext >> 8, table_ext & 0xFF, 0xC1, 0, 0])
    data = head + body
    return data + crc32_mpeg(data).to_bytes(4, 'big')


def packets(pid, payload, counter, start=True):
    out = []
    first = True
    while payload or first:
        pusi = 0x40 if (first and start) else 0
        head = bytes([0x47, pusi | (pid >> 8), pid & 0xFF])
        room = 184
        chunk = payload[:room]
        payload = payload[room:]
        if len(chunk) < room:  # stuff with an adaptation field
            stuffing = room - len(chunk)
            if stuffing == 1:
                adapt = bytes([0])
            else:
                adapt = bytes([stuffing - 1, 0]) + b'\xff' * (stuffing - 2)
            pkt = head + bytes([0x30 | counter[pid]]) + adapt + chunk
        else:
            pkt = head + bytes([0x10 | counter[pid]]) + chunk
        counter[pid] = (counter[pid] + 1) & 0x0F
        out.append(pkt)
        first = False
    return b''.join(out)


def pts_bytes(pts):
    return bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, 0x01 | ((pts >> 14) & 0xFE),
                  (pts >> 7) & 0xFF, 0x01 | ((pts << 1) & 0xFE)])


def adts_frame(payload_len=8):
    length = 7 + payload_len
    header = bytes([0xFF, 0xF1, 0x40 | (SAMPLE_RATE_INDEX << 2) | 0, (1 << 6) | (length >> 11),
                    (length >> 3) & 0xFF, ((length & 7) << 5) | 0x1F, 0xFC])
    return header + bytes([0x01, 0x40, 0x20, 0x07] + [0] * (payload_len - 4))


def segment(start_seconds, seconds):
    counter = {0: 0, PMT_PID: 0, AUDIO_PID: 0}
    pat = section(0x00, 1, bytes([0, 1, 0xE0 | (PMT_PID >> 8), PMT_PID & 0xFF]))
    pmt = section(0x02, 1, bytes([0xE0 | (AUDIO_PID >> 8), AUDIO_PID & 0xFF, 0xF0, 0,
                                  0x0F, 0xE0 | (AUDIO_PID >> 8), AUDIO_PID & 0xFF, 0xF0, 0]))
    out = packets(0, b'\x00' + pat, counter) + packets(PMT_PID, b'\x00' + pmt, counter)
    frames = int(seconds * SAMPLE_RATE / FRAME_SAMPLES)
    per_pes = 16
    first = int(start_seconds * SAMPLE_RATE / FRAME_SAMPLES)
    for i in range(0, frames, per_pes):
        n = min(per_pes, frames - i)
        es = b''.join(adts_frame() for _ in range(n))
        pts = 90000 + (first + i) * FRAME_SAMPLES * 90000 // SAMPLE_RATE
        header = bytes([0x80, 0x80, 5]) + pts_bytes(pts)
        pes_len = len(header) + len(es)
        pes = bytes([0, 0, 1, 0xC0, pes_len >> 8, pes_len & 0xFF]) + header + es
        out += packets(AUDIO_PID, pes, counter)
    return out


def write_stream(folder, count, seconds, ended):
    os.makedirs(folder, exist_ok=True)
    lines = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:%d' % seconds, '#EXT-X-MEDIA-SEQUENCE:0']
    if ended:
        lines.insert(2, '#EXT-X-PLAYLIST-TYPE:VOD')
    for i in range(count):
        name = 'seg%d.ts' % i
        with open(os.path.join(folder, name), 'wb') as f:
            f.write(segment(i * seconds, seconds))
        lines += ['#EXTINF:%.3f,' % seconds, name]
    if ended:
        lines.append('#EXT-X-ENDLIST')
    with open(os.path.join(folder, 'master.m3u8'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


if __name__ == '__main__':
    write_stream('data/media/live/local-dai-key', 3, 2, False)
