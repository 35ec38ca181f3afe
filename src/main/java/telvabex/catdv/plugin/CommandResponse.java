package telvabex.catdv.plugin;

import java.io.File;

/**
 * Represents the response of a command. 
 */
public class CommandResponse
{
    /**
     * resultMode defaults to RESULT_MESSAGE, so a response that sets only message reports a plain
     * message.
     */
    public static final int RESULT_MESSAGE = 0;
    public static final int RESULT_WARNING = 1;
    public static final int RESULT_ERROR = 2;

    public static final int RESULT_QUERY_RESULTS = 3;
    /**
     * Goes with chainedAction, which holds the command to run next, as TestChainedActions does.
     */
    public static final int RESULT_CHAIN_ACTION = 4;
    /** Update the existing clips with the clips contained in this response. */
    public static final int RESULT_UPDATE_CLIPS = 5;
    public static final int RESULT_REPLACE_CLIPS = 6;
    public static final int RESULT_ADD_CLIPS = 7;
    public static final int RESULT_SAVE_CHANGES = 8;
    public static final int RESULT_UPLOAD_FILES = 9;
    public static final int RESULT_DOWNLOAD_FILES = 10;
    public static final int RESULT_DELETE_UPLOADED = 11;

    /** Polls the command periodically to get the status. */
    public static final int RESULT_POLL_PROGRESS = 12;

    /** See the RESULT_* constants. */ 
    public int resultMode = RESULT_MESSAGE;
    /** The message to display to the user. */ 
    public String message;
    /** When relevant, specifies one or more clips to accompany the message. */
    public Clip [] clips;
    /** The command to execute next. */
    public Command chainedAction;
    /** If not null, specifies the directory which contains downloaded files in CatDV Web Client. */
    public File downloadDir;
}
