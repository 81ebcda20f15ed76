/*
 * Holds one Dropbox file linked to a song: its stored path, the revision last downloaded, the
 * owning song id and a file-type code. DropboxFileDownloader uses the revision to decide whether
 * to download again, and uses the song id and type to record the new revision.
 */
package com.app.slh.fileExplorer;

public class DbxFile {

    /**
     * Type codes stored in mFileType and passed on to SongDBAdapter.updateSongRevision.
     */
    public static int AUDIO_FILE = 1;
    public static int DOCUMENT_FILE = 2;

    private String filePath;
    private String fileRevision;
    /**
     * Both -1 defaults are always replaced, because the constructor assigns every field.
     */
    private long mSongId = -1;
    private long mFileType = -1;

    public DbxFile(String path, String revision, long songId, long fileType)
    {
        filePath = path;
        fileRevision = revision;
        mSongId = songId;
        mFileType = fileType;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getFileRevision()
    {
        return fileRevision;
    }

    public long getFileType()
    {
        return mFileType;
    }

    public long getSongId()
    {
        return mSongId;
    }

    public void setFilePath(String path)
    {
        filePath = path;
    }

    public void setFileRevision(String rev)
    {
        fileRevision = rev;
    }

    public void setFileType(long type)
    {
        mFileType = type;
    }

    public void setSongId(long id)
    {
        mSongId = id;
    }
}
