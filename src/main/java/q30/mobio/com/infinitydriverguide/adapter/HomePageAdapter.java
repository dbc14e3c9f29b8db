package q30.mobio.com.infinitydriverguide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.infiniti.idg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import q30.mobio.com.infinitydriverguide.utility.EpubContent;

/**
 * The chapter list: a row per entry with its title. filter narrows the very list it was given,
 * so the screen that holds it reads the shown entries by position.
 */
public class HomePageAdapter extends BaseAdapter {

    protected final Context context;
    protected final List<EpubContent.Epub> list;
    private final List<EpubContent.Epub> all;

    public HomePageAdapter(Context context, List<EpubContent.Epub> list) {
        this.context = context;
        this.list = list;
        this.all = new ArrayList<>(list);
    }

    /** Keeps the entries whose title holds the text, ignoring case; "" shows them all again. */
    public void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        list.clear();
        for (EpubContent.Epub epub : all) {
            if (epub.title.toLowerCase(Locale.getDefault()).contains(query)) {
                list.add(epub);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.chapter_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(list.get(position).title);
        return convertView;
    }
}
