package telvabex.catdv.plugin;

import java.io.File;

/**
 * Represents an execution of a command. 
 */
public class CommandParameters
{
    /**
     * Plain public fields with no defaults; anything not assigned stays null.
     */
    public Clip [] clips;
    public String [] arguments;
    public String fcp7xml;
    /** Directory containing files uploaded from CatDV Web Client. */
    public File uploadDir;
}
