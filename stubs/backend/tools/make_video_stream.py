#!/usr/bin/env python3
"""Writes the SDK's test stream data/media/test (HLS, one fMP4 segment: 2 s of 16x16 MPEG-4 Part 2
video, 20 frames of 100 ms whose payload is filler, which the tests' MediaCodec shadow decodes; and
an English WebVTT subtitle rendition); BackendServer serves the live stream of the same video.
Run from stubs/backend: python3 tools/make_video_stream.py"""
import struct
def box(t, *parts): 
    b=b''.join(parts); return struct.pack('>I',8+len(b))+t+b
def full(t, v, f, *parts): return box(t, struct.pack('>I',(v<<24)|f), *parts)
W=H=16; TS=1000; N=20; DUR=100
matrix=struct.pack('>9I',0x10000,0,0,0,0x10000,0,0,0,0x40000000)
def desc(tag, body): return bytes([tag,len(body)])+body
dsi=desc(5,b'\x00\x00\x01\xb0')
dcd=desc(4, bytes([0x20,0x11])+b'\x00\x00\x00'+struct.pack('>II',0,0)+dsi)
esd=desc(3, struct.pack('>HB',1,0)+dcd+desc(6,b'\x02'))
esds=full(b'esds',0,0,esd)
mp4v=box(b'mp4v', b'\x00'*6, struct.pack('>H',1), b'\x00'*16, struct.pack('>HH',W,H), struct.pack('>II',0x480000,0x480000), b'\x00'*4, struct.pack('>H',1), b'\x00'*32, struct.pack('>Hh',0x18,-1), esds)
stbl=box(b'stbl', full(b'stsd',0,0,struct.pack('>I',1),mp4v), full(b'stts',0,0,struct.pack('>I',0)), full(b'stsc',0,0,struct.pack('>I',0)), full(b'stsz',0,0,struct.pack('>II',0,0)), full(b'stco',0,0,struct.pack('>I',0)))
minf=box(b'minf', full(b'vmhd',0,1,b'\x00'*8), box(b'dinf', full(b'dref',0,0,struct.pack('>I',1), full(b'url ',0,1))), stbl)
mdia=box(b'mdia', full(b'mdhd',0,0,struct.pack('>IIIIHH',0,0,TS,0,0x55c4,0)), full(b'hdlr',0,0,struct.pack('>I',0),b'vide',b'\x00'*12,b'Video\x00'), minf)
tkhd=full(b'tkhd',0,3,struct.pack('>IIIII',0,0,1,0,0),b'\x00'*8,struct.pack('>hhhH',0,0,0,0),matrix,struct.pack('>II',W<<16,H<<16))
moov=box(b'moov', full(b'mvhd',0,0,struct.pack('>IIII',0,0,TS,0),struct.pack('>IH',0x10000,0x100),b'\x00'*10,matrix,b'\x00'*24,struct.pack('>I',2)), box(b'trak',tkhd,mdia), box(b'mvex', full(b'trex',0,0,struct.pack('>IIIII',1,1,0,0,0))))
init=box(b'ftyp', b'iso6', struct.pack('>I',0), b'iso6mp41')+moov
sample=b'\x00\x00\x01\xb6\x00\x00\x00\x00'
def moof(off):
    trun=full(b'trun',0,0x701,struct.pack('>Ii',N,off),b''.join(struct.pack('>III',DUR,len(sample),0x02000000) for _ in range(N)))
    return box(b'moof', full(b'mfhd',0,0,struct.pack('>I',1)), box(b'traf', full(b'tfhd',0,0x020000,struct.pack('>I',1)), full(b'tfdt',1,0,struct.pack('>Q',0)), trun))
m=moof(0); m=moof(len(m)+8)
seg=m+box(b'mdat', sample*N)
d='data/media/test/'
open(d+'init.mp4','wb').write(init); open(d+'seg0.m4s','wb').write(seg)
open(d+'video.m3u8','w').write('#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MAP:URI="init.mp4"\n#EXTINF:2.0,\nseg0.m4s\n#EXT-X-ENDLIST\n')
# English WebVTT subtitles beside the video: one segment whose cue lasts the stream's 2 s
open(d+'subs.m3u8','w').write('#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:2.0,\nsubs0.vtt\n#EXT-X-ENDLIST\n')
open(d+'subs0.vtt','w').write('WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nLive from the red carpet\n')
open(d+'master.m3u8','w').write('#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English",LANGUAGE="en",AUTOSELECT=NO,DEFAULT=NO,URI="subs.m3u8"\n'
    '#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS="mp4v.20.3",RESOLUTION=16x16,SUBTITLES="subs"\nvideo.m3u8\n')
