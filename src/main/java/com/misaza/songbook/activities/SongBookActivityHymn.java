/*
 * Base activity for a single hymn screen. It applies the saved theme, sets up the toolbar, and
 * wires a settings panel with two seek bars for text size and window brightness, both stored as
 * ints in the default SharedPreferences. The options menu includes a favorite toggle whose icon
 * and title follow the Hymn subclass's isFavorite state through checkFav. Back handling, the
 * favorite toggle and checkFav cast this to Hymn, so the instance must be a Hymn. A theme change
 * stores the new style id and recreates the activity so that onCreate applies it.
 */
package com.misaza.songbook.activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.misaza.songbook.R;

/**
 * Базовый Activity для Hymn
 * содержит основную логику
 */
public class SongBookActivityHymn extends AppCompatActivity {

    int theme;

    int fontSize; // размер шрифта в текстовом поле
    int fontBrightness; // яркость экрана
    Toolbar toolbar;
    /**
     * Holds the favorite toggle once onCreateOptionsMenu has run; updateFav relies on it being
     * set.
     */
    MenuItem favItem;
    /**
     * onCreate reads this key, so setFontSizeVar must be called before this onCreate runs to
     * affect the starting size.
     */
    String fontSizeVar = "fontSize";

    // имя поля в SharedPreferences, отвечающее за размер шрифта
    public void setFontSizeVar(String fontSizeVar){
        this.fontSizeVar = fontSizeVar;
    }

    /**
     * Получить int настройку из SharedPreferences
     * @param variable - имя настройки
     * @param default_value - возвращаемое значение по умолчанию
     * @return int
     */
    public int getIntSettings(String variable,int default_value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getInt(variable,default_value);
    }

    /**
     * Сохранить int настройку в SharedPreferences
     * @param variable - имя настройки
     * @param value - сохраняемое значение
     */
    public void setIntSettings(String variable,int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putInt(variable,value);
        // commit writes synchronously on the calling thread, so the value is stored before
        // themeChanger calls reloadView.
        ed.commit();
    }

    //Called when the activity is first created
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        theme = getIntSettings("theme", R.style.AppTheme);
        // Any stored value other than BlackTheme falls back to AppTheme. setTheme must come before
        // super.onCreate and setContentView.
        setTheme(theme == R.style.BlackTheme ? R.style.BlackTheme : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        // Read before settings() so the seek bars start at the saved values; the defaults are 20
        // and 70.
        fontSize = getIntSettings(fontSizeVar, 20);
        fontBrightness = getIntSettings("fontBrightness", 70);

        setContentView(R.layout.activity_hymn);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // settings() looks up the seek bars in activity_hymn, so it must follow setContentView.
        settings();
    }


    @Override
    public void onBackPressed() {
        Hymn activity = (Hymn) this;
        // The Hymn field sf is closed before the default Back handling runs.
        activity.sf.close();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Takes the item at index 2 of R.menu.main as the favorite toggle, so the menu's item
        // order must keep it in that place.
        favItem = menu.getItem(2);

        // Sets the toggle's icon and title to the current favorite state as soon as the menu
        // exists.
        updateFav();

        return true;
    }

    public void updateFav(){
        checkFav(favItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        LinearLayout settingLL;


        if (id == R.id.action_settings) {
            // The settings button toggles the panel between VISIBLE and GONE.
            settingLL = (LinearLayout) findViewById(R.id.settingLayout);
            if(settingLL.getVisibility() == View.VISIBLE){
                settingLL.setVisibility(View.GONE);
            }else{
                settingLL.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.action_light_dark) {
            themeChanger();
        } else if(id == R.id.action_toggle_favorite){
            Hymn activity = (Hymn) this;
            // Flips the favorite state, then redraws the clicked item from the new value that
            // checkFav reads back through isFavorite.
            activity.setFavorite(!activity.isFavorite());
            checkFav(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    void checkFav(MenuItem item){
        Hymn activity = (Hymn) this;
        if (activity.isFavorite()){

            // On API 21 and later the icon is set from the resource directly.
            if (Build.VERSION.SDK_INT >= 21){
                item.setIcon(R.drawable.ic_menu_favorite);
            } else {
                // android:tint attribute does not exist prior to api21
                Drawable mIcon;
                mIcon = ContextCompat.getDrawable(this, R.drawable.ic_menu_favorite);
                // SRC_IN keeps the icon's shape and paints it in colorYellow.
                mIcon.setColorFilter(ContextCompat.getColor( this, R.color.colorYellow), PorterDuff.Mode.SRC_IN);
                item.setIcon(mIcon);
            }
            // The title names the action the next tap performs: remove while the hymn is a
            // favorite, add otherwise.
            item.setTitle(R.string.action_remove_from_favorite);
        }else{

            if (Build.VERSION.SDK_INT >= 21){
                item.setIcon(R.drawable.ic_menu_not_favorite);
            } else {
                // android:tint attribute does not exist prior to api21
                Drawable mIcon;
                mIcon = ContextCompat.getDrawable(this, R.drawable.ic_menu_not_favorite);
                mIcon.setColorFilter(ContextCompat.getColor( this, R.color.colorYellow), PorterDuff.Mode.SRC_IN);
                item.setIcon(mIcon);
            }
            item.setTitle(R.string.action_add_to_favorite);
        }
    }

    public void resizeFont(){

    }
    public void settings() {

        SeekBar fontSizeSeekBar = (SeekBar)findViewById(R.id.fontSizeSeekBar);
        // init seekBar
        fontSizeSeekBar.incrementProgressBy(1);
        // The progress is set before the listener is attached, so the initial value is not written
        // back to preferences.
        fontSizeSeekBar.setProgress( fontSize );
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser){
                // Also runs for setProgress calls from onKeyDown; here resizeFont runs before the
                // size is saved.
                fontSize = progress;
                resizeFont();
                setIntSettings(fontSizeVar, progress);
            }
            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Maps progress from 0 to 100 onto window brightness. For example, 70 gives 0.71, and 0
        // gives 0.01 rather than 0.
        lp.screenBrightness = (float)fontBrightness/100 + 0.01f;
        getWindow().setAttributes(lp);

        SeekBar fontBrightnessSeekBar = (SeekBar)findViewById(R.id.fontBrightnessSeekBar);
        fontBrightnessSeekBar.incrementProgressBy(1);
        fontBrightnessSeekBar.setProgress( fontBrightness );


        fontBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser){
                // Reapplies the same LayoutParams object so the brightness follows the drag, then
                // saves the progress so onCreate restores it.
                lp.screenBrightness = (float)progress/100 + 0.01f;
                getWindow().setAttributes(lp);
                setIntSettings("fontBrightness", progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar){
            }

        });

    }

    public void themeChanger() {


        // The new style id is stored before reloadView, because the recreated activity reads it in
        // onCreate.
        if ( theme == R.style.BlackTheme){
            theme = R.style.AppTheme;
            setIntSettings("theme", theme);
            reloadView();

        }else{
            theme = R.style.BlackTheme;
            setIntSettings("theme", theme);
            reloadView();

        }

    }

    public void reloadView(){
        if (Build.VERSION.SDK_INT >= 11) {
            // recreate reruns onCreate with the stored theme; below API 11 the activity is
            // finished and restarted with its own intent.
            recreate();
        } else {
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Обработка кнопки "Назад" и регуляция размера шрифта
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            SeekBar fontSizeSeekBar = (SeekBar)findViewById(R.id.fontSizeSeekBar);
            // Raises the size by one, capped at the seek bar's max, and consumes the key. For
            // example, 20 becomes 21.
            fontSize = Math.min(fontSize + 1, fontSizeSeekBar.getMax());
            setIntSettings(fontSizeVar, fontSize);

            // When the value changes, setProgress also fires onProgressChanged, which stores the
            // size again.
            fontSizeSeekBar.setProgress( fontSize );
            resizeFont();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Lowers the size by one, but not below 0.
            fontSize = Math.max(fontSize - 1, 0);
            setIntSettings(fontSizeVar, fontSize);

            SeekBar fontSizeSeekBar = (SeekBar)findViewById(R.id.fontSizeSeekBar);
            fontSizeSeekBar.setProgress( fontSize );
            resizeFont();
            return true;
        }

        if(keyCode == KeyEvent.KEYCODE_BACK){


            LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);

            // A visible settings panel is hidden and the key consumed; otherwise default handling
            // leads to onBackPressed, which closes sf.
            if(settingLL.getVisibility() == View.VISIBLE){
                settingLL.setVisibility(View.GONE);
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }

         }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
