package telvabex.catdv.server.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Timecode;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;

/**
 * A plug-in's view of one clip: its row, its source media and catalog, its metaclip members and
 * the client's $FILE$ value. Setters change the rows in place and mark the clip or its media as
 * modified. User fields are numbered from 0 (U1).
 */
public class ClipImpl implements Clip {

    private SClip clip;
    private SSourceMedia media;
    private SCatalog catalog;
    private Clip[] members;
    private String file;
    private boolean clipModified;
    private boolean mediaModified;

    private ClipImpl(SClip clip, SSourceMedia media, SCatalog catalog, String file) {
        this.clip = clip;
        this.media = media;
        this.catalog = catalog;
        this.file = file;
    }

    /**
     * The stored copy of a clip that could not be saved, with the media, catalog, members and file
     * of the caller's clip, which may be null.
     */
    public ClipImpl(SClip sclip, ClipImpl old) {
        this(sclip, old == null ? null : old.media, old == null ? null : old.catalog, old == null ? null : old.file);
        members = old == null ? null : old.members;
    }

    /**
     * Builds the clips, files running parallel to clips (may be null). Clips that are members of a
     * metaclip in the list appear only in that metaclip's members, in sequence order. Clips that
     * share a media ID share one media object.
     */
    static Clip[] makeClips(SClip[] clips, String[] files, SSourceMedia[] medias, SCatalog[] catalogs, SMetaclipMember[] metaclipMembers) {
        Map<Integer, SSourceMedia> mediaByID = new HashMap<Integer, SSourceMedia>();
        for (int i=0; medias != null && i<medias.length; i++) {
            mediaByID.putIfAbsent(medias[i].ID, medias[i]);
        }
        Map<Integer, SCatalog> catalogByID = new HashMap<Integer, SCatalog>();
        for (int i=0; catalogs != null && i<catalogs.length; i++) {
            catalogByID.putIfAbsent(catalogs[i].ID, catalogs[i]);
        }
        Map<Integer, ClipImpl> byID = new LinkedHashMap<Integer, ClipImpl>();
        for (int i=0; clips != null && i<clips.length; i++) {
            SClip c = clips[i];
            byID.putIfAbsent(c.ID, new ClipImpl(c, mediaByID.get(c.sourceMediaID), catalogByID.get(c.catalogID), files == null ? null : files[i]));
        }
        List<SMetaclipMember> links = new ArrayList<SMetaclipMember>(Arrays.asList(metaclipMembers == null ? new SMetaclipMember[0] : metaclipMembers));
        links.sort(Comparator.comparingInt(m -> m.sequence));
        Map<Integer, List<Clip>> membersOf = new HashMap<Integer, List<Clip>>();
        Set<Integer> nested = new HashSet<Integer>();
        for (SMetaclipMember link : links) {
            ClipImpl member = byID.get(link.subclipID);
            if (member != null && byID.containsKey(link.metaclipID)) {
                membersOf.computeIfAbsent(link.metaclipID, id -> new ArrayList<Clip>()).add(member);
                nested.add(link.subclipID);
            }
        }
        List<Clip> result = new ArrayList<Clip>();
        for (ClipImpl c : byID.values()) {
            List<Clip> m = membersOf.get(c.clip.ID);
            c.members = m == null ? null : m.toArray(new Clip[m.size()]);
            if (!nested.contains(c.clip.ID)) {
                result.add(c);
            }
        }
        return result.toArray(new Clip[result.size()]);
    }

    public SClip getClip() {
        return clip;
    }

    public SSourceMedia getSourceMedia() {
        return media;
    }

    public boolean isClipModified() {
        return clipModified;
    }

    public boolean isMediaModified() {
        return mediaModified;
    }

    public String getName() {
        return clip.name;
    }

    public void setName(String v) {
        clip.name = v;
        clipModified = true;
    }

    public String getStatus() {
        return clip.status;
    }

    public void setStatus(String v) {
        clip.status = v;
        clipModified = true;
    }

    public String getNotes() {
        return clip.notes;
    }

    public void setNotes(String v) {
        clip.notes = v;
        clipModified = true;
    }

    /** METACLIP or STILL by the clip type's name, else FILE with media or TAPE without. */
    public String getType() {
        String type = clip.type == null ? "" : clip.type;
        return type.contains("Metaclip") ? "METACLIP" : type.startsWith("Still") ? "STILL" : clip.sourceMediaID > 0 ? "FILE" : "TAPE";
    }

    public Timecode getIn() {
        return clip.inFrame == -1 ? null : timecode(clip.inFrame);
    }

    public Timecode getOut() {
        return clip.outFrame == -1 ? null : timecode(clip.outFrame);
    }

    public Timecode getDuration() {
        return clip.inFrame == -1 || clip.outFrame == -1 ? null : timecode(clip.outFrame - clip.inFrame);
    }

    private Timecode timecode(int frames) {
        telvabex.util.Timecode tc = telvabex.util.Timecode.newTimecode(frames, clip.tcFmt);
        // format 100 counts 100 frames a second, so the frame count there is in hundredths of a second
        return new Timecode(frames, clip.tcFmt, tc.toString(), tc.getFrames((short) 100) / 100.0);
    }

    public String getArchiveStatus() {
        return media == null ? null : media.archiveStatus;
    }

    public void setArchiveStatus(String v) {
        media.archiveStatus = v;
        mediaModified = true;
    }

    public String getMediaPath() {
        return media == null ? null : media.file;
    }

    public void setMediaPath(String v) {
        media.file = v;
        mediaModified = true;
    }

    public File getMediaFile() {
        String path = getMediaPath();
        return path != null && new File(path).exists() ? new File(path) : null;
    }

    public String getVideo() {
        return media == null ? null : media.video;
    }

    public String getAudio() {
        return media == null ? null : media.audio;
    }

    public String getFormatSummary() {
        return clip.format;
    }

    public String getImporter() {
        return media == null ? null : media.importer;
    }

    public String getQTTracks() {
        return media == null ? null : media.tracks;
    }

    public int getClipID() {
        return clip.ID;
    }

    public int getSourceMediaID() {
        return clip.sourceMediaID;
    }

    public String getUser(int idx) {
        return clip.userFields == null || idx >= clip.userFields.length ? null : clip.userFields[idx];
    }

    public void setUser(int idx, String userFieldData) {
        if (clip.userFields == null || idx >= clip.userFields.length) {
            clip.userFields = Arrays.copyOf(clip.userFields == null ? new String[0] : clip.userFields, idx + 1);
        }
        clip.userFields[idx] = userFieldData;
        clipModified = true;
    }

    public boolean isMarked() {
        return clip.mark;
    }

    public boolean isHidden() {
        return clip.hidden;
    }

    public short getRating() {
        return clip.rating;
    }

    /** The recording date, else the DV recording date; null if neither is set. */
    public Date getRecDate() {
        long t = clip.recDate > 0 ? clip.recDate : clip.dvRecdate;
        return t > 0 ? new Date(t) : null;
    }

    public int getCatalogID() {
        return clip.catalogID;
    }

    public String getCatalogName() {
        return catalog == null ? null : catalog.name;
    }

    public String getCatalogNotes() {
        return catalog == null ? null : catalog.comment;
    }

    public int getGroupID() {
        return catalog == null ? -1 : catalog.groupID;
    }

    public String getGroupName() {
        return catalog == null ? null : catalog.groupName;
    }

    public Clip[] getMetaclipMembers() {
        return members;
    }

    public String getFile() {
        return file;
    }

    /** Marks the clip modified, so a download (result mode 10) returns the file. */
    public void setFile(String v) {
        file = v;
        clipModified = true;
    }

    /** The value of a "key = value" line of the media's metadata. */
    public String getMetaData(String key) {
        String[] lines = media == null || media.userData == null ? new String[0] : media.userData.split("\n");
        int i = metaDataLine(lines, key);
        return i < 0 ? null : lines[i].substring(key.length() + 3);
    }

    /** Changes the value of a metadata key the media already has; other keys are not added. */
    public void setMetaData(String key, String val) {
        String[] lines = media == null || media.userData == null ? new String[0] : media.userData.split("\n", -1);
        int i = metaDataLine(lines, key);
        if (i >= 0) {
            lines[i] = key + " = " + val;
            media.userData = String.join("\n", lines);
            mediaModified = true;
        }
    }

    private static int metaDataLine(String[] lines, String key) {
        for (int i=0; i<lines.length; i++) {
            if (lines[i].startsWith(key + " = ")) return i;
        }
        return -1;
    }

    @Override
    public String toString() {
        return "Clip " + clip.ID + " '" + clip.name + "'";
    }
}
