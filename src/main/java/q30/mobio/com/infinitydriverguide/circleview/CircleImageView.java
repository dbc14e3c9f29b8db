package q30.mobio.com.infinitydriverguide.circleview;

import android.content.Context;
import android.widget.ImageView;

/**
 * An item of a CircleLayout: an image with a name.
 */
public class CircleImageView extends ImageView {

    private String name;

    public CircleImageView(Context context) {
        super(context);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
