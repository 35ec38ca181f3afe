-- Schema for SQLRepository_MySql (MariaDB). Column order matters: the code inserts without column lists and reads SELECT * by position.
CREATE TABLE catalog (id INT PRIMARY KEY, seq INT, userID INT, groupID INT, name VARCHAR(255), whoCreated VARCHAR(255), whoSaved VARCHAR(255), owner VARCHAR(255), comment MEDIUMTEXT,
	whenCreated BIGINT, whenExtended BIGINT, whenSaved BIGINT, whenPublished BIGINT, readOnly BOOLEAN, readProtected BOOLEAN, password INT, version VARCHAR(255));
CREATE TABLE clip (id INT PRIMARY KEY, seq INT, catalogID INT, userID INT, pos INT, clipref VARCHAR(255), name VARCHAR(255), tape VARCHAR(255), tapeInfo VARCHAR(255), bin VARCHAR(255),
	inFrame INT, outFrame INT, in2Frame INT, out2Frame INT, fps FLOAT, importSourceID INT, type SMALLINT, seqNum VARCHAR(255), transition VARCHAR(255), modifyDate BIGINT,
	notes MEDIUMTEXT, recDate BIGINT, error MEDIUMTEXT, dvInfo VARCHAR(255), dvRecdate BIGINT, dvtc INT, sourceMediaID INT, posterID INT, mark BOOLEAN, hidden BOOLEAN,
	orientation SMALLINT, good VARCHAR(1), clockAdjust VARCHAR(255), gmtDate BIGINT, format VARCHAR(255), status VARCHAR(255), history MEDIUMTEXT, events MEDIUMTEXT, bigNotes MEDIUMTEXT,
	eventID INT, rating SMALLINT, protection INT);
CREATE TABLE userData (clipID INT, idx SMALLINT, value MEDIUMTEXT, valueIdx VARCHAR(12));
CREATE TABLE clipTypes (id SMALLINT, name VARCHAR(255));
CREATE TABLE metaclip (metaclipID INT, subclipID INT, sequence SMALLINT, catalogID INT);
CREATE TABLE clipUsage (seqID INT, catalogID INT, name VARCHAR(255), srcTape VARCHAR(255), destInFrame INT, destOutFrame INT, srcClipID INT, srcInFrame INT, srcOutFrame INT,
	srcTcFmt SMALLINT, srcMediaID INT, track INT);
CREATE TABLE tapeInfo (id INT PRIMARY KEY, seq INT, tapeName VARCHAR(255), groupID INT, description MEDIUMTEXT, notes MEDIUMTEXT, location VARCHAR(255), format VARCHAR(255), history MEDIUMTEXT,
	reelNumber VARCHAR(255), videographer VARCHAR(255), project VARCHAR(255), status VARCHAR(255), subject VARCHAR(255), media VARCHAR(255),
	whenCreated BIGINT, whenLogged BIGINT, whenModified BIGINT);
CREATE TABLE sourceMedia (id INT PRIMARY KEY, seq INT, fileDir MEDIUMTEXT, fileName VARCHAR(255), mtime BIGINT, fileSize BIGINT, tape VARCHAR(255), tcFmt SMALLINT, startTime INT, endTime INT,
	video VARCHAR(255), audio VARCHAR(255), tracks VARCHAR(255), importer VARCHAR(255), still BOOLEAN, dataRate INT, userData MEDIUMTEXT, omfRef VARCHAR(255),
	movieStart INT, movieDuration INT, movieFrames INT, startFrame INT, qttc INT, aspectRatio FLOAT, archiveStatus VARCHAR(255));
CREATE TABLE thumbnail (id INT PRIMARY KEY, sourceMediaID INT, mediaFrame INT, orientation SMALLINT, image MEDIUMBLOB, recDate BIGINT, tcFrame INT, tcFmt SMALLINT, dvInfo VARCHAR(255));
CREATE TABLE importSource (id INT PRIMARY KEY, file MEDIUMTEXT, mtime BIGINT, fileSize BIGINT, imported BIGINT, userData MEDIUMTEXT);
CREATE TABLE event (id INT PRIMARY KEY, seq INT, groupID INT, userID INT, catalogID INT, startTime BIGINT, endTime BIGINT, name VARCHAR(255), notes MEDIUMTEXT, metadata MEDIUMTEXT, history MEDIUMTEXT);
CREATE TABLE auditLog (time BIGINT, userID INT, logUser VARCHAR(255), logHost VARCHAR(255), action VARCHAR(255), details MEDIUMTEXT, type SMALLINT, catalogID INT, numClips INT);
CREATE TABLE version (type VARCHAR(255), version VARCHAR(255));
CREATE TABLE maxId (maxId INT);
CREATE TABLE c_user (id INT PRIMARY KEY, name VARCHAR(255), notes MEDIUMTEXT, password INT, roleID INT);
CREATE TABLE c_group (id INT PRIMARY KEY, name VARCHAR(255), notes MEDIUMTEXT, defaultPerms INT);
CREATE TABLE c_permission (userID INT, groupID INT, perms INT);
CREATE TABLE c_role (id INT PRIMARY KEY, name VARCHAR(255), notes MEDIUMTEXT, settings MEDIUMTEXT);
CREATE TABLE c_roleperm (roleID INT, groupID INT, perms INT);
CREATE TABLE settings (id INT PRIMARY KEY, seq INT, type SMALLINT, name VARCHAR(255), value MEDIUMBLOB, userID INT, groupID INT, modified BIGINT);
CREATE TABLE folder (id INT PRIMARY KEY, seq INT, name VARCHAR(255), notes MEDIUMTEXT, userID INT, groupID INT, catalogID INT, modified BIGINT);
CREATE TABLE folderMember (folderID INT, pos INT, clipID INT);
CREATE TABLE smartFolder (id INT PRIMARY KEY, seq INT, name VARCHAR(255), notes MEDIUMTEXT, userID INT, groupID INT, modified BIGINT, query MEDIUMTEXT);

INSERT INTO maxId VALUES (1000);
INSERT INTO version VALUES ('DB Schema', '3.26');
INSERT INTO clipTypes VALUES (0, 'Summary'), (0, 'Summary (1 clip)'), (1, 'DV Movie'), (2, 'DV Clip'), (3, 'DV Clip (first)'), (4, 'DV Clip (last)'), (5, 'DV Movie/Clip'),
	(6, 'DV Secondary'), (7, 'DV Movie/Clip (errors)'), (10, 'Movie'), (11, 'Still Image'), (12, 'Audio Only'), (13, 'Movie (interactive)'), (14, 'Movie (with errors)'),
	(15, 'Secondary'), (20, 'Sequence'), (21, 'Clip Usage'), (22, 'Source Clip'), (23, 'Source (EditDV)'), (24, 'Source (OMF)'), (25, 'ASF Movie'), (26, 'MPEG Movie'),
	(27, 'MXF Movie'), (28, 'RED Movie'), (30, 'Metaclip'), (31, 'Image Sequence'), (32, 'MXF Metaclip'), (33, 'RED Metaclip'), (34, 'P2 Metaclip'), (35, 'AVID Metaclip'),
	(36, 'XDCAM Metaclip'), (49, 'Part analysed'), (50, 'Other (non-media file)'), (51, 'RAW Image'), (52, 'Still Metaclip');
INSERT INTO catalog VALUES (0, 0, NULL, NULL, 'Recycle Bin', NULL, NULL, NULL, NULL, 0, 0, 0, 0, false, false, 0, NULL);
INSERT INTO c_group VALUES (0, 'All Groups', NULL, NULL);
INSERT INTO c_user VALUES (1, 'Administrator', NULL, NULL, NULL);
INSERT INTO c_permission VALUES (1, 0, 4095);
