-- The clips of the FCP 7 XML export example and test (PostgreSQL, loaded after src/main/resources/sql/postgres.sql).
-- 100 a movie with markers and user fields, 101 a still, 102 a DV subclip, 103 a sequence of three usages on two tracks
-- (one usage without a source clip), 104 a metaclip of a video file (105) and its audio file (106), 107 a non-media file.
INSERT INTO catalog (id, seq, name, readOnly, readProtected, password) VALUES (1, 0, 'Example', false, false, 0);
INSERT INTO importSource VALUES (20, '/media/example/Script.pdf', 0, 1000, 0, NULL);
INSERT INTO sourceMedia (id, seq, fileDir, fileName, tape, tcFmt, startTime, endTime, video, audio, tracks, still, userData, aspectRatio) VALUES
	(10, 0, '/media/example/', 'Interview.mov', 'Reel 1', 25, 900000, 901500, 'H.264 (1920x1080 25fps)', 'PCM 48kHz 16bit stereo', 'V1 A1', false, E'Camera = A7\nLens = 35mm', 1.778),
	(11, 0, '/media/example/', 'Poster.jpg', NULL, 25, 0, 0, 'JPEG (1024x768)', NULL, 'V1', true, '', 1.333),
	(12, 0, '/media/example/', 'Cutaway.dv', 'Reel 2', 25, 0, 750, 'DV PAL (720x576)', 'PCM 32kHz 12bit stereo', 'V1 A1', false, '', 1.778),
	(13, 0, '/media/example/', 'A001_V.mxf', NULL, 25, 0, 250, 'DNxHD (1920x1080)', NULL, 'V1', false, 'MXF FileTrackNum = 1', 1.778),
	(14, 0, '/media/example/', 'A001_A1.mxf', NULL, 25, 0, 250, NULL, 'PCM 48kHz 24bit mono', 'A1', false, 'MXF FileTrackNum = 2', NULL);
INSERT INTO clip (id, seq, catalogID, clipref, name, tape, bin, inFrame, outFrame, in2Frame, out2Frame, fps, type, notes, dvInfo, sourceMediaID, importSourceID,
		mark, hidden, orientation, good, events) VALUES
	(100, 0, 1, 'interview-1', 'Interview', 'Reel 1', 'Interviews', 900000, 901500, 900250, 901000, 25, 10, 'First take', NULL, 10, NULL, true, false, 0, 'G',
		E'900100\t900200\tIntro\tRed\tSpeaker+introduces+herself\n900500\t\tLaugh\t\t'),
	(101, 0, 1, 'poster-1', 'Poster', NULL, 'Stills', 0, 0, -1, -1, 25, 11, NULL, NULL, 11, NULL, false, false, 0, NULL, NULL),
	(102, 0, 1, 'cutaway-1', 'Cutaway', 'Reel 2', 'B-roll', 100, 600, -1, -1, 25, 1, NULL, 'PAL 16:9 32kHz', 12, NULL, false, false, 0, NULL, NULL),
	(103, 0, 1, 'rough-cut-1', 'Rough cut', NULL, NULL, 90000, 91000, -1, -1, 25, 20, NULL, NULL, NULL, NULL, false, false, 0, NULL, E'90500\t\tCut+here\tBlue\t'),
	(104, 0, 1, 'a001-1', 'A001', NULL, 'Cards', 0, 250, -1, -1, 25, 32, NULL, NULL, NULL, NULL, false, false, 0, NULL, NULL),
	(105, 0, 1, NULL, 'A001 video', NULL, 'Cards', 0, 250, -1, -1, 25, 27, NULL, NULL, 13, NULL, false, false, 0, NULL, NULL),
	(106, 0, 1, NULL, 'A001 audio', NULL, 'Cards', 0, 250, -1, -1, 25, 12, NULL, NULL, 14, NULL, false, false, 0, NULL, NULL),
	(107, 0, 1, NULL, 'Script', NULL, NULL, 0, 0, -1, -1, 25, 50, NULL, NULL, NULL, 20, false, false, 0, NULL, NULL);
INSERT INTO userData VALUES (100, 0, 'Alice', 'alice'), (100, 2, 'Approved', 'approved');
INSERT INTO clipUsage VALUES (103, 1, 'Interview', 'Reel 1', 90000, 90500, 100, 900250, 900750, 25, 10, 0),
	(103, 1, 'Cutaway', 'Reel 2', 90500, 91000, NULL, 100, 600, 25, 12, 0),
	(103, 1, 'A001 audio', NULL, 90000, 90250, 106, 0, 250, 25, 14, 1);
INSERT INTO metaclip VALUES (104, 105, 0, 1), (104, 106, 1, 1);
