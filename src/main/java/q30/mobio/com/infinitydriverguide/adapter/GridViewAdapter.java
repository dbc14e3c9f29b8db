package q30.mobio.com.infinitydriverguide.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.infiniti.idg.R;

import java.util.List;

import q30.mobio.com.infinitydriverguide.ChapterContent;
import q30.mobio.com.infinitydriverguide.utility.EpubContent;

/**
 * The grey warning lights: a cell per entry with its icon, combimeter_<number>_grey.png from the
 * drawables folder (the number is the entry's index plus one, as for the colour icons), and its
 * title. A tap opens the entry's chapter of the combi epub. filter works as in the chapter list.
 */
public class GridViewAdapter extends HomePageAdapter {

    private final String drawableFolder;
    private final int cellWidth;

    public GridViewAdapter(Context context, List<EpubContent.Epub> list, String drawableFolder, int width, int height) {
        super(context, list);
        this.drawableFolder = drawableFolder;
        this.cellWidth = width / 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_cell, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        final EpubContent.Epub epub = list.get(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(
                Drawable.createFromPath(drawableFolder + "/combimeter_" + (epub.index + 1) + "_grey.png"));
        ((TextView) convertView.findViewById(R.id.title)).setText(epub.title);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChapterContent.class);
                intent.putExtra("epubtype", EpubContent.CombiEpub);
                intent.putExtra("index", epub.index);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
