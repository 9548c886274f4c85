/*
 * Polls once a second for a link set through the static setters, passes it to the MIDlet's
 * platformRequest, then ends its loop and destroys the MIDlet. setMidlet must be called before a
 * non-empty URL is set, because the loop dereferences the stored MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public final class PlatformLinkThread extends Thread
{
    private static boolean running = true;

    private static String url = null;

    private static MIDlet midlet;

    public static void setUrl(String aUrl)
    {
        url = aUrl;
    }

    public static void setMidlet(MIDlet midlet)
    {
        PlatformLinkThread.midlet = midlet;
    }

    public final void run()
    {
        while(running)
        {
            try
            {
                if (url != null && url.length() > 0)
                {
                    try
                    {
                        String link = url;
                        // Clearing url first means a link is requested at most once.
                        url = null;
                        midlet.platformRequest(link);
                        // Stops the loop after this pass, before the 200 ms pause.
                        running = false;
                        Thread.sleep(200L);
                    }
                    catch (Exception ex)
                    {

                    }

                    // The MIDlet is closed once a link has been handed to the platform
                    midlet.notifyDestroyed();
                }

                Thread.sleep(1000L);
            }
            catch (Exception ex)
            {
            }
        }
    }
}
