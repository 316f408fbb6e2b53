/*
 * Acts as the browser for tests: it is the applet's stub and context, supplying parameters,
 * codebase, images and audio clips, and it places the applet in an AWT Frame. show() attaches the
 * stub and waits for the applet to appear, close() disposes the frame, and engine() shows a bare
 * JegConsoleApplet and returns the console its registry creates.
 */
package app.engine;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The browser's part of an applet for the tests: shows the applet in a Frame and
 * hands it its parameters, codebase, images and audio clips.
 */
public class AppletHost implements AppletStub, AppletContext {

    public final Applet applet;
    private final URL codeBase;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Frame frame = new Frame();

    public AppletHost(Applet applet, URL codeBase, String... nameValuePairs) {
        this.applet = applet;
        this.codeBase = codeBase;
        // Arguments come in pairs, name then value, so their count must be even; a repeated name
        // keeps its last value.
        for (int i = 0; i < nameValuePairs.length; i += 2)
            parameters.put(nameValuePairs[i], nameValuePairs[i + 1]);
    }

    /** The game's codebase as shipped. */
    public static URL shippedCodeBase() throws Exception {
        return new File("htdocs/studiogames/renvalin/").toURI().toURL();
    }

    /** Shows the applet, sized 336x432, in a Frame. */
    public AppletHost show() throws InterruptedException {
        // The stub is set before the applet is added and shown, so its calls on the stub reach
        // this host.
        applet.setStub(this);
        // Without a layout manager the bounds below are kept, and the 400x500 frame is larger than
        // the 336x432 applet.
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 336, 432);
        frame.setSize(400, 500);
        // Once visible, the applet is awaited by polling every 10 ms, with no time limit.
        frame.setVisible(true);
        while (!applet.isShowing()) Thread.sleep(10);
        return this;
    }

    /** Shows a bare engine applet and creates its console, as a game's run() does. */
    public static Engine engine(URL codeBase, String... nameValuePairs) throws Exception {
        JegConsoleApplet applet = new JegConsoleApplet();
        new AppletHost(applet, codeBase, nameValuePairs).show();
        return applet.registry.create(applet, 16, 16, 16, "Test", 20L, Thread.currentThread());
    }

    public void close() {
        frame.dispose();
    }

    // AppletStub

    public boolean isActive() { return true; }

    /**
     * Document base and code base are the same URL.
     */
    public URL getDocumentBase() { return codeBase; }

    public URL getCodeBase() { return codeBase; }

    public String getParameter(String name) { return parameters.get(name); }

    public AppletContext getAppletContext() { return this; }

    public void appletResize(int width, int height) { applet.setSize(width, height); }

    // AppletContext

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

    /**
     * No applet is found by name, and getApplets yields only the hosted one.
     */
    public Applet getApplet(String name) { return null; }

    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }

    /**
     * Documents, status text and streams are ignored, getStream gives null and no stream keys are
     * listed.
     */
    public void showDocument(URL url) { }

    public void showDocument(URL url, String target) { }

    public void showStatus(String status) { }

    public void setStream(String key, InputStream stream) { }

    public InputStream getStream(String key) { return null; }

    public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
