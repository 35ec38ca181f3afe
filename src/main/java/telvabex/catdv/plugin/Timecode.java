package telvabex.catdv.plugin;

public class Timecode
{
    /**
     * Text and seconds are stored as given; nothing checks that they agree with frames.
     */
    public Timecode (int _frames, short _tcFmt, String _asText, double _asSeconds)
    {
        frames = _frames;
        tcFmt = _tcFmt;
        asText = _asText;
        asSeconds = _asSeconds;
    }
    
    /** 
     * Creates an instance that just remembers the integer values.
     * @param _frames total number of frames
     * @param _tcFmt the timecode format
     */
    public Timecode (int _frames, short _tcFmt)
    {
        frames = _frames;
        tcFmt = _tcFmt;
        // asSeconds stays 0.0 here, and the text is not a real timecode: 250 frames with format 3
        // prints "250/3".
        asText = frames + "/" + tcFmt;    // print something useful if anyone tries this
    }
    
    /** Returns the timecode as text. */ 
    public String toString()
    {
        return (asText);
    }
    
    /** 
     * Gets the timecode as a total number of frames.
     */
    public int getFrames()
    {
        return (frames);
    }
    
    /** 
     * Gets the timecode's frame format.
     */
    public short getFormat()
    {
        return (tcFmt);
    }
    
    /**
     * Gets the timecode as a total number of seconds.
     */
    public double getSeconds()
    {
        return (asSeconds);
    }
    
    private int frames;
    private short tcFmt;
    private String asText;
    private double asSeconds;
}
