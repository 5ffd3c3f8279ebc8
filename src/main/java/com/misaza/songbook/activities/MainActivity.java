/*
 * Lists hymns from a local database, searches them by number or text, and opens a tapped hymn in
 * Hymn with the extras needed to swipe between hymns. The lists, facade, filter and search flags
 * are static and guarded by inited, so a recreated activity rebinds to the same data instead of
 * reloading it. On first creation a network check decides between downloading updates with
 * JsonTask, which loads the list when done, and loading it at once. SDK 21 or newer searches
 * through the facade's findSongs; older devices filter in memory using song text that FTSTask
 * loads in the background, tracked in FTSTaskState.
 */
package com.misaza.songbook.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misaza.songbook.R;
import com.misaza.songbook.db.Song;
import com.misaza.songbook.db.SongBookDB;
import com.misaza.songbook.db.SongFacade;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class MainActivity extends SongBookActivity {
    /**
     * items is the list the adapter shows; songs and favSongs are the full sources it is filled
     * from.
     */
    static List<Song> songs, favSongs, items;
    static SongFacade sf;
    public static boolean updateRan = false;
    static ProgressDialog pd;
    public ListView mainListView;
    private static String filter = "";
    /**
     * songsF and favSongsF mark lists loaded with text by FTSTask; reset makes the next search
     * scan a full source rather than the current items; fts enables matching inside the text;
     * textSearch makes the adapter show highlighted display titles.
     */
    static boolean songsF = false, favSongsF = false, reset = true, fts = false
            , textSearch = false,  newAPI=false, inited=false;
    /**
     * A text filter longer than 7 characters turns on text search by itself. FTSTaskState is 0
     * before any run, 1 while starting, 2 and 3 as favorites and all songs load, then 4 and 5
     * while finishing.
     */
    static int minLengthForFTS = 7, FTSTaskState=0;

    public int getSongBookId() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        newAPI= Build.VERSION.SDK_INT >= 21;
        view = getIntSettings("lastView", 0);
        setFontSizeVar("listFontSize");

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created once so the adapter, rebuilt on every creation, binds to the same list across
        // recreations.
        if(!inited)
            items = new ArrayList<Song>();
        mainListView = (ListView) findViewById(R.id.list);
        mainListView.setAdapter(new MyAdapter(this, android.R.layout.simple_expandable_list_item_1, R.id.textView2, items));
        listClickListener();

        if(!inited){
            SongBookDB dbHelper = new SongBookDB(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            sf = new SongFacade(db);
        }

        // Only on first creation; JsonTask loads the last view itself when it finishes, otherwise
        // it is loaded here.
        if(!inited)
            if (isNetworkAvailable())
                new JsonTask().execute();
            else if (view == 1)
                 loadView(true);
            else
                loadView();
        setupSettingClickOff();
        setupFilterListener();
        inited=true;
    }

    public void setupSettingClickOff() {
        final View myView = findViewById(R.id.list);
        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventPU=false;
                switch (MotionEventCompat.getActionMasked(event)) {
                    case (MotionEvent.ACTION_UP):
                        LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);
                        // Consumes the touch-up only when it closes the panel, so that tap does
                        // not also open a list item.
                        if (settingLL.getVisibility() == View.VISIBLE) {
                            settingLL.setVisibility(View.GONE);
                            eventPU = true;
                        }
                        break;
                }
                return eventPU;
            }
        });
    }

    public void loadView() {
        loadView(false);
    }

    public void loadView(Boolean fav) {
        if(fav){
            view=1;
            // On older SDKs favorites are reloaded and a new FTSTask started only when none is
            // running (state 0 or 5); otherwise the current favSongs is kept.
            if(newAPI)
                favSongs = sf.getAllFavorite();
            else if(FTSTaskState==0||FTSTaskState==5){
                favSongs = sf.getAllFavorite();
                new FTSTask().execute();
            }
        } else {
            view=0;
            if(newAPI)
                loadData();
            else if(FTSTaskState==0) {
                loadData();
                new FTSTask().execute();
            }

        }
        setIntSettings("lastView",view);
        getSupportActionBar().setTitle(view==1?"Favorites":"All Hymns");
        mainListView = (ListView) findViewById(R.id.list);
        createMy();
    }

    public void loadData(){
        // Loads once; FTSTask may later replace the list with one holding text.
        if(songs==null)
            songs = sf.getAll();
    }

    @Override
    public void resizeFont() {
        createMy();
    }

    public void createMy() {
        textSearch=false;
        // A positive number filters by number prefix, other text runs a title or text search, and
        // an empty filter shows the whole source once loaded.
        if (!filter.equals("")) {
            Boolean numF=true;
            int x=0;
            try{
                // parseInt accepts leading zeros and a sign, so "012" searches as 12 while "0" or
                // "-3" fall through to text search.
                x=Integer.parseInt(filter);
            }catch (NumberFormatException e){
                numF=false;
            }

            if(numF&& x>0){
                items.clear();
                for (Song item : (view==1?favSongs:songs)) {
                    // Prefix match on the number: filter 12 keeps 12, 120 to 129, 1200 and so on.
                    if( (""+item.getNumber()).startsWith(x+""))
                        items.add(item);
                }
                updateListView();
            }else {
                if (filter.length() > minLengthForFTS) {
                    // Switching text search on forces a rescan of the full source, since the
                    // current items were filtered on titles only.
                    if (!fts) reset = true;
                    fts = true;
                }
                textSearch = true;

                if(newAPI) {
                    items.clear();
                    items.addAll(sf.findSongs(filter,view == 1,fts));
                    if (!fts) {
                        // Placeholder row with number 0 that the click listener treats as a
                        // request for text search.
                        Song s = new Song();
                        s.setTitle("<h3>Click to Show in text search</h3>");
                        s.setNumber(0);
                        items.add(s);
                    }
                    updateListView();
                }else {
                    List<Song> items1 = new ArrayList<Song>();
                    List<Song> items2 = new ArrayList<Song>();
                    List<Song> items3 = new ArrayList<Song>();

                    long start = System.nanoTime();
                    filter = filter.toLowerCase().trim();

                    // A grown filter narrows the current items, a reset scans the full source; the
                    // number-0 placeholder is skipped.
                    for (Song item : (reset ? (view == 1 ? favSongs : songs) : items)) {
                        if (item.getNumber() == 0) continue;
                        // A leading space on both sides finds matches at the start of any word.
                        // With filter "lord", "Lord of all" gives index 0 and goes first, "Praise
                        // the Lord" a positive index and goes second, and any other song goes
                        // third only if text search is on, text is loaded and it contains " lord".
                        int index = (" " + item.getTitle().toLowerCase()).indexOf(" " + filter);

                        if (index == 0) {
                            item.setDiplayTitle(item.getTitle().replaceFirst("(?i)(" + Pattern.quote(filter) + ")", "<b>$1</b>"));
                            items1.add(item);
                        } else if (index > 0) {
                            item.setDiplayTitle(item.getTitle().replaceFirst("(?i) (" + Pattern.quote(filter) + ")", " <b>$1</b>"));
                            items2.add(item);
                        }
                        else if (songsF && fts) {
                            int i = item.getData().toLowerCase().indexOf(" " + filter);
                            // Snippet of up to 60 characters either side of the match, clamped to
                            // the text bounds.
                            int from = i - 60;
                            from = from > 0 ? from : 0;
                            int to = filter.length() + i + 60;
                            to = to < item.getData().length() ? to : item.getData().length();
                            if (i > 0) {
                                item.setDiplayTitle(item.getTitle() + "<br/><small>..." + item.getData().substring(from,to)
                                        .replaceFirst("(?i) " + Pattern.quote(filter), Matcher.quoteReplacement(" <b>" + filter + "</b>")) + "...</small>");
                                items3.add(item);
                            }
                        }
                    }

                    reset = false;

                    // Text search is wanted but the text is not loaded: the next run must rescan,
                    // and the dialog waits for FTSTask to finish and call createMy.
                    if (fts && !songsF) {
                        reset = true;
                        pd = new ProgressDialog(this);
                        pd.setMessage("Searching, Please wait");
                        pd.setCancelable(false);
                        pd.show();
                    }


                    long end = System.nanoTime();
                    System.out.println(end - start);

                    // Title-start matches first, then word matches, then text matches.
                    items.clear();
                    items.addAll(items1);
                    items.addAll(items2);
                    items.addAll(items3);

                    if (!fts) {
                        Song s = new Song();
                        s.setTitle("<h3>Click to Show in text search</h3>");
                        s.setNumber(0);
                        items.add(s);
                    }

                    updateListView();
                }
            }
        } else if ((view==1?favSongs:songs) != null) {
            items.clear();
            items.addAll((view==1?favSongs:songs));
            updateListView();
        }
    }

    private void listClickListener() {
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                Intent intent = new Intent(MainActivity.this, Hymn.class);
                Song song = (Song) adapter.getItemAtPosition(position);
                // The placeholder enables text search with a full rescan. On older SDKs without
                // loaded text only the dialog shows, and FTSTask's onPostExecute runs the search
                // because fts is now set.
                if (song.getNumber() == 0) {
                    fts = true;
                    reset = true;
                    if(newAPI)
                        createMy();
                    else if(!songsF){
                        pd = new ProgressDialog(MainActivity.this);
                        pd.setMessage("Searching, Please wait");
                        pd.setCancelable(false);
                        pd.show();
                    }else
                        createMy();

                } else {
                    intent.putExtra("hymn", song.getNumber());
                    if (view == 1) {
                        // Favorites' numbers in list order plus the tapped one's index, which Hymn
                        // uses to step through them.
                        int[] nums = new int[favSongs.size()];
                        int pos = 0;
                        for (Song s : favSongs) {
                            if (song.getNumber().intValue() == s.getNumber().intValue())
                                intent.putExtra("pos", pos);
                            nums[pos++] = s.getNumber();
                        }
                        intent.putExtra("favs", nums);
                        intent.putExtra("fav", true);
                    } else {
                        intent.putExtra("fav", false);
                        // Hymn treats numbers 1 to this count as consecutive hymns.
                        intent.putExtra("maxNum", songs.size());
                    }
                    startActivityForResult(intent, 2010);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        if (getIntSettings("theme", R.style.AppTheme) != theme)
            themeChanger();
        // Favorites are reloaded on return since a hymn may have been marked or unmarked in Hymn.
        if (view==1)
            loadView(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closed so the dialog does not outlive the activity's window.
        if (pd!=null&&pd.isShowing())
            pd.dismiss();
        super.onPause();
    }

    private void updateListView() {
        ((MyAdapter) mainListView.getAdapter()).notifyDataSetChanged();
    }

    public void clearSearch() {
        ((EditText) findViewById(R.id.filter)).getText().clear();
    }

    private class MyAdapter extends ArrayAdapter<Song> {
        public MyAdapter(Context context, int resource, int textViewResourceId, List<Song> songs) {
            super(context, resource, textViewResourceId, songs);
            items = songs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The number column is blank for the placeholder and two sizes smaller than the title.
            View row = inflater.inflate(R.layout.list_item, parent, false);
            TextView tv = (TextView) row.findViewById(R.id.textView1);
            tv.setTextSize(fontSize - 2);
            Song s = getItem(position);
            if (s.getNumber()==0)
                tv.setText("");
            else
                tv.setText("" + s.getNumber());

            tv = (TextView) row.findViewById(R.id.textView2);
            tv.setTextSize(fontSize);
            // Rendered as HTML, so bold tags from text search and the placeholder's heading show
            // as formatting.
            tv.setText(Html.fromHtml(textSearch==true?s.getDiplayTitle():s.getTitle()));
            return row;
        }
    }

    void blockRotation() {
        // Locks the current rotation so turning the device does not recreate the activity while a
        // task and its dialog run.
        int currentOrientation = getWindowManager().getDefaultDisplay().getRotation();
        switch (currentOrientation) {
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    void releaseRotation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private class FTSTask extends AsyncTask<Boolean, Boolean, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FTSTaskState = 1;
            blockRotation();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Newer SDKs search through the facade, so nothing is loaded.
            if(newAPI)
                return true;
            try {
				System.out.println("preping FTS");

                if (view == 1) {
                    favSongs = sf.getAllFavorite(true);
                    FTSTaskState = 2;
                    favSongsF = true;
                }

                // All songs with text load only once; favorites reload on each run in the
                // favorites view.
                if (!songsF) {
                    songs = sf.getAll(true);
                    FTSTaskState = 3;
                    songsF = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            FTSTaskState = 4;
            // Reruns a search that was waiting for the text.
            if (fts||filter.length() > minLengthForFTS)
                createMy();
            if (pd != null && pd.isShowing())
                pd.dismiss();
            FTSTaskState = 5;
            releaseRotation();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void setupFilterListener(){
        EditText filterIn = (EditText) findViewById(R.id.filter);
        filterIn.clearFocus();
        filterIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Collapses runs of spaces and trims, so extra spaces alone start no new search.
                String ns = s.toString().replaceAll("[ ]+"," ").trim();

                if (!filter.equals(ns)) {
                    // "lov" to "lo" matches more and rescans the full source; "lo" to "lov" only
                    // filters the "lo" results.
                    if (filter.length()>ns.length()) {
                        reset = true;
                    }
                    // Each edit starts as a title search; createMy turns text search back on for
                    // long filters.
                    fts = false;
                    filter = ns;
                    System.out.println("text changed");
                    if ((view==1?favSongs:songs) != null)
                        createMy();
                    mainListView.scrollTo(0, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    private class JsonTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blockRotation();

            pd = new ProgressDialog(MainActivity.this);
            pd.setMessage("Downloading Hymns, Please wait");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;

            try {
                // lastRun holds seconds and is sent as milliseconds. runTime is taken before the
                // request and saved only after every song is stored, so a failed run asks for the
                // same range next time.
                int time = getIntSettings("lastRun", 0);
                int runTime = (int) (new Date().getTime() / 1000);
                URL url = new URL("http://app.songbook.example:8880/api/appSong/v2?hymnalId=" + getSongBookId() + "&time=" + (time * 1000L));
                connection = (HttpURLConnection) url.openConnection();
                // Keeps the startup wait short when the service cannot be reached.
                connection.setConnectTimeout(500);//Sets a connect timeout (in milliseconds) to be used
                connection.connect();
                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null)
                    buffer.append(line + "\n");
                JSONArray jArray = new JSONArray(buffer.toString());

                int count = jArray.length();
                for (int i = 0; i < count; i++) {
                    Song song = SongFacade.stringToSong(jArray.getString(i));
                    Song s = sf.get(song.getId());
                    // Matched by id: new songs are created, existing ones replaced while keeping
                    // the local favorite flag.
                    if (s == null)
                        sf.create(song);
                    else {
                        song.setFavorite(s.getFavorite());
                        sf.edit(song);
                    }
                    // i starts at 0, so the last message shows one less than count.
                    publishProgress(i + " of " + count + " Updates are done, Please wait");
                }
                setIntSettings("lastRun", runTime);
				
				// Indexes are rebuilt only when something arrived and only for the newer SDK
				// search.
				if(count> 0 && newAPI){
					publishProgress("Creating Title Index, Please wait");
					sf.createTVT();
					publishProgress("Creating Text Index, Please wait ");
					sf.createFVT();
				}

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            pd.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pd.isShowing())
                pd.dismiss();
            updateRan = true;
            // Loads the last shown view whether or not the download succeeded.
            if (view == 1)
                loadView(true);
            else
                loadView();

            releaseRotation();
        }
    }
}
