/*
 * Shows service alerts as ViewPager pages, each a new WebView loaded with an HTML page built from
 * one alert. instantiateItem creates the WebView, fills it through populateViewWithServiceAlert
 * and adds it to the container. destroyItem removes the same view. The page key returned to the
 * pager is the view itself.
 */
package trek.lib.app.servicealerts;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;

import core.lib.DateTime;

import java.util.ArrayList;

import trek.lib.ServiceAlert;

public class ServiceAlertsPagerAdapter extends PagerAdapter {

    /**
     * Stored as passed, without a copy; getCount and instantiateItem read this list directly.
     */
    private final ArrayList<ServiceAlert> mServiceAlerts;

    public ServiceAlertsPagerAdapter(ArrayList<ServiceAlert> serviceAlerts) {
        mServiceAlerts = serviceAlerts;
    }

    @Override
    public int getCount() {
        return mServiceAlerts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        WebView view = new WebView(container.getContext());
        populateViewWithServiceAlert(view, mServiceAlerts.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the WebView as the page key, so an identity check is enough.
        return view == o;
    }

    private void populateViewWithServiceAlert(WebView view, ServiceAlert serviceAlert) {
        // Obtain colors from current theme.
        TypedArray array = view.getContext().getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.textColorPrimaryInverse,
                android.R.attr.textColorPrimary
        });
        // Index 0 is textColorPrimaryInverse and becomes the page background, so the page uses the
        // theme's inverse colors; black and white are the fallbacks when an attribute is missing.
        int backgroundColor = array.getColor(0, Color.BLACK);
        int textColor = array.getColor(1, Color.WHITE);
        // Recycled only after both colors have been read from the array.
        array.recycle();

        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<style>");
        sb.append("body {"
                + "   background-color: ").append(toCssRgb(backgroundColor)).append(";")
                .append("   color: ").append(toCssRgb(textColor)).append("; }");
        sb.append("table {"
                + "   font-size: 12px; }");
        sb.append("</style>");
        sb.append("</head>");
        sb.append("<body>");

        sb.append("<h3>");
        // The title is HTML-encoded, so markup characters in it show as literal text.
        sb.append(TextUtils.htmlEncode(String.valueOf(serviceAlert.getTitle())));
        sb.append("</h3>");

        // A subtitle row is written only when the subtitle is non-empty.
        if (!TextUtils.isEmpty(serviceAlert.getSubTitle())) {
            sb.append("<h4>");
            sb.append(TextUtils.htmlEncode(serviceAlert.getSubTitle()));
            sb.append("</h4>");
        }

        sb.append("<table>");

        // A value of 0 means no start date, and the row is left out; the "h:mm a " prefix is added
        // only when the alert has a time, giving "h:mm a EEEE, MMMM dd, yyyy" or just the date
        // pattern.
        if (serviceAlert.getStartDateTime() != 0) {
            String dateFormat = serviceAlert.hasStartTime() ? "h:mm a " : "";
            dateFormat += "EEEE, MMMM dd, yyyy";
            String formattedDateTime = DateTime.toString(serviceAlert.getStartDateTime(), dateFormat);
            sb.append("<tr><td>Effective:</td><td>").append(formattedDateTime).append("</td></tr>");
        }

        if (serviceAlert.getEndDateTime() != 0) {
            String dateFormat = serviceAlert.hasEndTime() ? "h:mm a " : "";
            dateFormat += "EEEE, MMMM dd, yyyy";
            String formattedDateTime = DateTime.toString(serviceAlert.getEndDateTime(), dateFormat);
            sb.append("<tr><td>Until:</td><td>").append(formattedDateTime).append("</td></tr>");
        }

        sb.append("</table>");

        sb.append("<p>").append(serviceAlert.getMessage()).append("</p>");

        sb.append("</body></html>");

        // The HTML is loaded with no base URL, as text/html in UTF-8.
        view.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
    }

    private String toCssRgb(int color) {
        // Alpha is dropped; for example, 0xFF336699 gives "rgb(51, 102, 153)".
        return "rgb(" + Color.red(color) + ", "
                + Color.green(color) + ", "
                + Color.blue(color) + ")";
    }

}
