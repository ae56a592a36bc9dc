/*
 * Builds the static layout state for a screen of up to five stacked panels with icons, a title
 * label and a hint label, driven by configure called with step numbers. Step 0 allocates the panel
 * and icon arrays and a provisional labelHeight, step 1 loads the two label animations, step 2
 * loads the icons and sets labelHeight from the tallest one, step 3 creates one panel per segment
 * of App.strings[4] that is present, and step 6 adds two fixed panels and measures the widest. The
 * steps share the static fields, so step 0 must come before steps 2 and 3, step 2 before step 3,
 * and step 1 before any panel is created because createPanel narrows panels against titleLabel.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class GameLayout
{
    static String title;
    
    static Animation titleLabel;
    
    static Animation hintLabel;
    
    static int labelHeight;
    
    static int maxPanelWidth;
    
    static Dialog[] panels;
    
    static Image[] icons;
    
    static int cursor;
    
    static boolean showHint;
    
    static boolean showTitle;
    
    static int counter;
    
    static int panelCount;
    
    /**
     * Maps each of the first three panel positions to an entry of iconIds and panelIds; step 2
     * fills it with 3, 2, 1.
     */
    private static int[] iconIndex;
    
    private static final int[] iconIds;
    
    private static final int[] panelIds;
    
public static void configure(int a)
    {
        switch (a)
        {
            case 6:
                // Fixed panels 3 and 4; the second passes 0 as width, so createPanel leaves its
                // styles[0] unchanged.
                panels[3] = createPanel(570, -1, 20, 5);
                panels[4] = createPanel(571, -1, 0, 5);
                // The widest of all non-null panels, so positions skipped in step 3 are ignored.
                maxPanelWidth = 0;
                
                for (a = 0; a < panels.length; a++)
                {
                    if ((panels[a] != null) && (maxPanelWidth < panels[a].width))
                        maxPanelWidth = panels[a].width;
                }
                
                return;
                
            case 0:
                panels = new Dialog[5];
                panelCount = 0;
                // Provisional value, half of the canvas height left after one line; step 2
                // replaces it.
                labelHeight = (((Displayable) App.canvas).getHeight() - Metrics.lineHeight) / 2;
                icons = new Image[4];
                return;
                
            case 1:
                titleLabel = new Animation(Animation.loadFrames(65670), false);
                hintLabel = new Animation(Animation.loadFrames(65672), false);
                return;
                
            case 2:
                iconIndex = new int[3];
                iconIndex[0] = 3;
                icons[0] = App.getImage(65558);
                iconIndex[1] = 2;
                icons[1] = App.getImage(65559);
                iconIndex[2] = 1;
                icons[2] = App.getImage(65557);
                icons[3] = App.getImage(65563);
                // The tallest loaded icon plus 10 becomes the label band height that createPanel
                // subtracts when placing panels.
                labelHeight = 0;
                
                for (a = 0; a < icons.length; a++)
                {
                    if ((icons[a] != null) && (labelHeight < icons[a].getHeight()))
                        labelHeight = icons[a].getHeight();
                }
                
                if (labelHeight == 0)
                    labelHeight = (((Displayable) App.canvas).getHeight() - Metrics.lineHeight) / 2 + 10;
                else
                    labelHeight += 10;
                    
                return;
                
            case 3:
                for (a = 0; a < 3; a++)
                {
                    // A position gets a panel unless its segment is "none"; getSegment returns
                    // "none" only for a null App.strings[4], so an empty segment ("nolink") still
                    // yields a panel.
                    if (!getSegment(a).equals("none"))
                    {
                        panelCount++;
                        // Through iconIndex, position 0 reads table entry 3, position 1 entry 2
                        // and position 2 entry 1.
                        panels[a] = createPanel(panelIds[iconIndex[a]], iconIds[iconIndex[a]], 20, 5);
                    }
                }
                
                return;
        }
    }
    
    // Returns the index-th part of strings[4], where parts are separated by "!.!"
static String getSegment(int index)
    {
        String result = "";
        String heading = App.strings[4];
        int pos = 0;
        
        if (heading != null)
        {
            for (int i = 0; i < heading.length(); i++)
            {
                boolean appendChar = true;
                // Each character is compared as a one-character string; on the separator's first
                // character the next two characters are joined to test the whole token.
                String ch = new StringBuffer().append(heading.charAt(i)).append("").toString();
                
                if (ch.equals(new StringBuffer().append("!.!".charAt(0)).append("").toString()))
                {
                    String token = ch;
                    
                    for (int k = 1; k < "!.!".length() && i + k < heading.length(); k++)
                        token = new StringBuffer().append(token).append(heading.charAt(i + k)).toString();
                        
                    if (token.equals("!.!"))
                    {
                        // A full separator moves on to the next segment and skips its other two
                        // characters so they are never appended; for "a!.!b", index 0 gives "a"
                        // and index 1 gives "b".
                        pos++;
                        i += "!.!".length() - 1;
                        appendChar = false;
                    }
                }
                
                if ((pos == index) && appendChar)
                    result = new StringBuffer().append(result).append(ch).toString();
            }
            
            // An empty segment or an index past the last segment gives "nolink"; a null source
            // gives "none".
            if (result.equals(""))
                result = "nolink";
        }
        else
            result = "none";
            
        if (!result.equals("none") && result.equals("nolink"));
        
        return result;
    }
    
private static Dialog createPanel(int descriptionId, int iconId, int width, int offset)
    {
        Dialog d = new Dialog();
        d.setStyle(1, 2, 1);
        
        if (iconId != -1)
            d.addItem(0, 1, null, new Animation(Animation.loadFrames(iconId), false), 0);
            
        int w = Metrics.panelWidth;
        
        // The width is Metrics.panelWidth, cut down to the canvas width minus twice the title
        // label width whenever that is smaller.
        if ((titleLabel != null) && (((Displayable) App.canvas).getWidth() - (titleLabel.getWidth() << 1) < Metrics.panelWidth))
            w = ((Displayable) App.canvas).getWidth() - (titleLabel.getWidth() << 1);
            
        d.addItem(1, 1, App.getString(descriptionId), (Image[]) null, 0);
        
        // Panels sit above the label band and one row, but never higher than a third of the
        // screen; e.g. height 320, labelHeight 40 and row 20 give 256, which beats the floor of
        // 106, so 256 is used.
        if (((Displayable) App.canvas).getHeight() - labelHeight - App.getRowHeight() - 4 > ((Displayable) App.canvas).getHeight() / 3)
            d.setPosition(w, ((Displayable) App.canvas).getHeight() - labelHeight - App.getRowHeight() - 4);
        else
            d.setPosition(w, ((Displayable) App.canvas).getHeight() / 3);
            
        d.styles[1] = 5;
        
        // A width of 0 keeps the Dialog's existing styles[0].
        if (width != 0)
            d.styles[0] = width;
            
        return d;
    }
    
    static
    {
        // Indexed through iconIndex; -1 tells createPanel to add no icon.
        iconIds = new int[]
                  {
                      -1, 65674, 65676, 65678, -1, -1, -1, -1, -1
                  };
        panelIds = new int[]
                   {
                       -1, 568, 569, 567, 575, 576, -1, -1, -1
                   };
    }
}
