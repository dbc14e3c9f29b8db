/*
 * Shows a searchable grid of combimeter entries taken from the current car's Combi epub, starting
 * at firstGrayIndex. onCreate binds the views, attaches the text and click listeners, then parses
 * the epub and builds a GridViewAdapter sized to the screen. Each edit of the search box toggles
 * the clear icon and passes the trimmed text to the adapter's filter. Tapping the icon empties the
 * box, which runs the same path with an empty string.
 */
package q30.mobio.com.infinitydriverguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.infiniti.idg.R;

import java.util.ArrayList;
import java.util.List;

import q30.mobio.com.infinitydriverguide.adapter.GridViewAdapter;
import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;

public class CombimeterActivityGraySearch3 extends Activity implements TextWatcher,View.OnClickListener {

    private GridView gridView;
    private EditText edTxtSearch;
    private ImageView imgViewCross;
    /**
     * Image directory under the downloaded car folder; it is passed to the adapter so the grid
     * items can load their pictures.
     */
    private String drawable_folder = Values.path + Values.car_path + "/drawables";
    private int width;
    private int height;
    private List<EpubContent.Epub> list = new ArrayList<>();
    private int[] colorList = {0,1,4,5,10,11,12,15,17,18,19,20,22,24,25};
    private GridViewAdapter adapter;
    /** Where the grey entries start: after this car's 26 colour entries. */
    protected int firstGrayIndex = 26;

    private int epubType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.combimeters_search);

        initViews();
        setListener();
        loadData();
    }

    private void initViews(){
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.combibg);
        gridView = (GridView) findViewById(R.id.grid_view);
        edTxtSearch = (EditText) findViewById(R.id.ed_txt_search);
        imgViewCross = (ImageView) findViewById(R.id.img_view_cross);
    }

    private void setListener(){

        edTxtSearch.addTextChangedListener(this);
        imgViewCross.setOnClickListener(this);
    }


    /**
     * Screen width and height are read before the adapter is built because both are passed to its
     * constructor.
     */
    private void loadData() {

        epubType = EpubContent.CombiEpub;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;



        try {
            // MainFolderName is a static field, so the folder set here stays in place for any
            // later EpubContent use in the process.
            EpubContent.MainFolderName = Values.path + "/" + Values.car_path;
            if (epubType == EpubContent.CombiEpub) {
                list = EpubContent.getInstance(this, EpubContent.CombiEpubFile, EpubContent.CombiEpubDir).parseXml();

            } else {
                Log.e("Combi Search", "loadData else parse");

            }
        } catch (Exception e) {
            // A parse failure is only logged; list then keeps its empty starting value (or
            // whatever was assigned), and the null/empty check below skips building the adapter.
            e.printStackTrace();
        }

        if (list != null && !list.isEmpty()) {

            // Only the entries from firstGrayIndex onward are shown in this grid
            list = list.subList(firstGrayIndex,list.size());


            adapter = new GridViewAdapter(getApplicationContext(), list,drawable_folder, width, height);
            gridView.setAdapter(adapter);


        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onButtonClick (View v){
        onBackPressed();
    }

    /**
     * Opens ChapterContent on the info epub, with an extra telling it which section to scroll to.
     */
    public void onInfoClick (View v){
        Intent intent = new Intent(this, ChapterContent.class);
        intent.putExtra("epubtype", EpubContent.InfoEpub);
        intent.putExtra("infoscrollto", ChapterContent.InfoScrollToWL);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (s.length() > 0) {
            if (imgViewCross.getVisibility() != View.VISIBLE)
                imgViewCross.setVisibility(View.VISIBLE);
        } else {
            imgViewCross.setVisibility(View.INVISIBLE);
        }

        // adapter is null when parsing failed or returned nothing, so typing then does not filter.
        if (adapter != null) {
            adapter.filter(s.toString().trim());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_view_cross:
                // Setting empty text fires onTextChanged, which hides this icon and filters with
                // "".
                edTxtSearch.setText("");
                break;
        }
    }
}
