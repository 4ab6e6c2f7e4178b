package de.dalvetro.umkreissuche.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalvetro.umkreissuche.android.R;

/**
 * The Inprint activity.
 */
public class ImprintActivity extends Activity {

    /**
     * Kind of line in the imprint text. Every kind except NORMAL has its own layout.
     */
    public enum TextViewType {
        NORMAL, BOLD, EMAIL, WEB, PHONE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imprint);
        TextView tv = (TextView) findViewById(R.id.title_bar);
        tv.setText(R.string.imprintTitle);
        App app = (App) getApplication();
        String bodytext = app.getImprint();

        createTextViewsAndAddToScrollView(bodytext);
    }

    /**
     * Each block of the imprint text ends with "}" and may start with "{n" (normal) or "{b"
     * (bold). For example, "{bContact}{nE-Mail: x}" gives a bold line and an email line. Text
     * after the last "}" becomes a block too, and replaceAll removes every copy of the marker.
     */
    private void createTextViewsAndAddToScrollView(String bodytext) {
        LinearLayout inprintScroll = (LinearLayout) findViewById(R.id.LL_Inprint);

        // String.split() expects a regular expression as delimiter, so we must
        // preceed the curly bracket with a backslash. Otherwise it will use the
        // block as repetition operand :-/
        String[] text = bodytext.split("\\}");
        for (int i = 0; i < text.length; i++) {

            String actualBlock = text[i];
            TextViewType tvtype = TextViewType.NORMAL;

            // per default, use normal text view (normal),
            if (actualBlock.contains("{n")) {
                tvtype = TextViewType.NORMAL;
                actualBlock = actualBlock.replaceAll("\\{n", "");
            } else if (actualBlock.contains("{b")) {
                tvtype = TextViewType.BOLD;
                actualBlock = actualBlock.replaceAll("\\{b", "");
            }

            // else, check if the string may match to another type of text view
            if (actualBlock.contains("E-Mail")) {
                tvtype = TextViewType.EMAIL;
            } else if (actualBlock.contains("Web")) {
                tvtype = TextViewType.WEB;
            } else if (actualBlock.contains("Telefon")) {
                tvtype = TextViewType.PHONE;
            }

            // The plain TextView is used only for NORMAL.
            TextView valueTV = new TextView(this);

            // load layout defined in the xml bound to the textview depending on
            // the type
            switch (tvtype) {
                case NORMAL:
                    break;
                case BOLD:
                    valueTV = (TextView) getLayoutInflater().inflate(
                            R.layout.textview_bold, null);
                    break;
                case WEB:
                    valueTV = (TextView) getLayoutInflater().inflate(
                            R.layout.textview_web, null);
                    break;
                case PHONE:
                    valueTV = (TextView) getLayoutInflater().inflate(
                            R.layout.textview_phone, null);
                    break;
                case EMAIL:
                    valueTV = (TextView) getLayoutInflater().inflate(
                            R.layout.textview_email, null);
                    break;
            }

            // add textview with defined text to the linear layout
            valueTV.setText(actualBlock);
            inprintScroll.addView(valueTV);

        }

    }
}
