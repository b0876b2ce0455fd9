package app.ui;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

//Custom Tag to recognize and rename, disable the default tags ul-li/ol-li in <li> code blocks
//with indent and bullets
public class ListTagHandler implements Html.TagHandler {
    // this class handles the HTML tags to ignore the default tags ol and ul
    boolean firstItemPending = true;
    /**
     * State lives on the instance; itemNumber starts again at 1 when an ol opens.
     */
    String listType = null;
    int itemNumber = 1; // keep track of number of items

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        // "newul" is treated as "ul". Any other tag leaves listType unchanged.
        if (tag.equals("ul") || tag.equals("newul")) {
            listType = "ul";
        } else if (tag.equals("ol")) {
            listType = "ol";
            if (opening) {
                itemNumber = 1;
            }
        }
        if (tag.equals("li") || tag.equals("newli")) {

            // An li tag is expected only after a list tag has set listType.
            if (listType.equals("ul")) {
                char lastChar = 0;
                if (output.length() > 0) {
                    lastChar = output.charAt(output.length() - 1);
                }
                // handleTag runs for both the opening and closing tag, and the opening flag is
                // ignored. The toggle writes the marker on one call and skips the next, so each li
                // yields one marker.
                if (firstItemPending) {
                    // When output already ends in a newline, no second one is added, to avoid a
                    // blank line before the item.
                    if (lastChar == '\n') {
                        output.append("\t" + "\u2022  ");
                    } else {
                        output.append("\n\t" + "\u2022  ");
                    }
                    firstItemPending = false;
                } else {
                    firstItemPending = true;
                }
            }else {
                char lastChar = 0;
                if (output.length() > 0) {
                    lastChar = output.charAt(output.length() - 1);
                }
                if (firstItemPending) {
                    if (lastChar == '\n') {
                        output.append("\t" + itemNumber + ".  ");
                    } else {
                        output.append("\n\t" + itemNumber + ".  ");
                    }
                    firstItemPending = false;
                    itemNumber++;
                } else {
                    firstItemPending = true;
                }
            }

        }

    }


}
