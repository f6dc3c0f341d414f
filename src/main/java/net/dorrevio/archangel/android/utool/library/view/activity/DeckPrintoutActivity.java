/*
 * Draws the edit deck either as a deck picture or as a filled-in registration sheet, shows it, and
 * saves it as a JPEG that is then offered to other apps through a send intent. The radio group
 * chooses which kind. PictureTask draws the bitmap off the main thread, and its onPostExecute
 * stores the result in mBitmap. A change of choice recycles the old bitmap and starts a new task.
 * onResume starts a task whenever no bitmap is held, and onPause cancels a running one, so a
 * screen left mid-draw draws again on return. The save button writes mBitmap to a time-stamped
 * file and ignores repeat presses for two seconds.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.Deck;

public class DeckPrintoutActivity
extends Activity {

    private static final String TAG = "DeckPrintoutActivity";
    private static final boolean DEBUG = true;
    
    /**
     * The running draw task, or null once its result has been stored.
     */
    private PictureTask mTask;
    private ProgressBar mBar;
    /**
     * The finished picture; null while drawing or after a radio change, and the save button does
     * nothing while it is null.
     */
    private Bitmap mBitmap;
    private RadioGroup mGroup;
    private ImageView mImage;
    private String mFileName;
    /**
     * Private and never reassigned in this class, so each successful save is followed by the share
     * intent.
     */
    private boolean mIsShare = true;
    
    protected CardGameInfo.DeckPrintoutActivityInfo mInfo;
    
    /**
     * Set on a save press and cleared two seconds later by mHandler, so presses within that window
     * are ignored.
     */
    private boolean mIsClick = false;
    
    Handler mHandler = new Handler();
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (mTask != null) {
            // A cancelled task never stores its result, so mBitmap stays null and onResume draws
            // again.
            mTask.cancel(false);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UtoolLog.LogI(DEBUG, TAG, "start onCreate");
        
        HandlerThread thread = new HandlerThread("createbitmap");
        thread.start();
        // This handler runs the delayed reset of mIsClick on the new thread rather than the main
        // thread.
        mHandler = new Handler(thread.getLooper());
        
        mInfo = CardGameInfo.getDeckPrintoutActivityInfo();
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printout);
        
        mBar = (ProgressBar)findViewById(R.id.waitprogress);
        mGroup = (RadioGroup)findViewById(R.id.radio_group);
        mImage = (ImageView)findViewById(R.id.ivPicture);
        
        Button btn = (Button)findViewById(R.id.btnsave_picture);
        
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A change is acted on only when a finished picture exists, and the old bitmap's
                // memory is freed before the new one is drawn.
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                    mTask = new PictureTask();
                    // true asks for the deck picture and false for the registration sheet;
                    // doInBackground reads it as params[0].
                    mTask.execute(mGroup.getCheckedRadioButtonId() != R.id.rbDeckRegistration);
                }
            }
        });
        
        Toast.makeText(this, "デッキ画像をピンチ操作できるようになりました。",  Toast.LENGTH_LONG).show();
        Toast.makeText(this, "デッキを出力するときは、\n「画像を共有する」ボタンを押してください。",  Toast.LENGTH_LONG).show();
        
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBitmap != null && !mIsClick) {
                    mIsClick = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsClick = false;
                        }
                    }, 2000);
                    Bitmap sheet = mBitmap;
                    FileOutputStream fos = null;
                    try {
                        String path = CardGameInfo.getDeckPicturePath();
                        new File(path).mkdirs();
                        
                        Calendar date = Calendar.getInstance();
                        int year = date.get(Calendar.YEAR);
                        int month = date.get(Calendar.MONTH);
                        int day = date.get(Calendar.DATE);
                        int hour = date.get(Calendar.HOUR_OF_DAY);
                        int minute = date.get(Calendar.MINUTE);
                        int second = date.get(Calendar.SECOND);
                        // Calendar.MONTH counts from 0, hence month+1. The stamp is year, month
                        // and day, an underscore, then hour, minute and second, each zero-padded
                        // (four digits for the year, two for the rest), so saves made in different
                        // seconds get different names.
                        String strDate = String.format("%04d%02d%02d_%02d%02d%02d",
                                   year,month+1,day,hour,minute,second);
                        boolean deckpicture = mGroup.getCheckedRadioButtonId() != R.id.rbDeckRegistration;
                        String name = deckpicture ? "デッキ画像" : "デッキ登録用紙";
                        
                        // Holds the full path for the toast and the share Uri. Any failure sets it
                        // to an empty string, which skips the share step below.
                        mFileName = path + name + strDate + ".jpg";
                        
                        fos = new FileOutputStream(new File(path, name + strDate + ".jpg"));
                        // Quality 100 is the highest JPEG setting; compress returning false counts
                        // as a failed save, the same as an exception.
                        if (!sheet.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                            mFileName = "";
                            Toast.makeText(DeckPrintoutActivity.this, "ファイルの保存に失敗しました",  Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DeckPrintoutActivity.this, "ファイルを保存しました\n" + mFileName,  Toast.LENGTH_LONG).show();
                        }
                       
                    } catch (Exception e) {
                        // a file that can't be written is a failed save, and nothing is shared
                        mFileName = "";
                        Toast.makeText(DeckPrintoutActivity.this, "ファイルの保存に失敗しました",  Toast.LENGTH_LONG).show();
                    } finally {
                        // The stream is closed on both success and failure; an error while closing
                        // is only printed.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    if (mIsShare && !mFileName.isEmpty()) {
                        Intent intent=new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        
                        intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+mFileName));
                        startActivity(intent);
                    }
                }
            }
        });
        
        
        UtoolLog.LogI(DEBUG, TAG, "end   onCreate");
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Draws on first show and again after onPause cancelled an unfinished draw; a picture
        // already held is reused.
        if (mBitmap == null) {
            mTask = new PictureTask();
            mTask.execute(mGroup.getCheckedRadioButtonId() != R.id.rbDeckRegistration);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the thread that onCreate started for this screen.
        mHandler.getLooper().quitSafely();
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After the system recreates this screen from saved state, it closes at once instead of
        // drawing again.
        finish();
        
    }

    
    /**
     * Draws one picture off the main thread. The progress bar is shown from the start of the task
     * until a finish that was not cancelled.
     */
    class PictureTask
    extends AsyncTask<Boolean, Bitmap, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBar.setVisibility(View.VISIBLE);
            // Clears the previous image so it is not shown while the new one is drawn.
            mImage.setImageBitmap(null);
        }
        
        @Override
        protected Bitmap doInBackground(Boolean... params) {
            Bitmap sheet = null;
            
            boolean deckpicture = params[0];
            
            
            if (deckpicture) {
                Deck deck = Deck.getEditDeck();
                // The deck's picture size is read after startDrawPicture; a width or height of
                // zero or less falls back to the fixed size from mInfo.
                deck.startDrawPicture();
                int w = deck.getPictureWidth();
                int h = deck.getPictureHeight();
                if (w <= 0 || h <= 0) {
                    sheet = Bitmap.createBitmap(mInfo.getDeckPictureWidth(),
                            mInfo.getDeckPictureHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    sheet = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(sheet);
                
                Deck.getEditDeck().drawDeckPicture(DeckPrintoutActivity.this, canvas);
                
               
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode reads only the drawable's size and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(),
                        mInfo.getPrintBaseDrawable(), options);
                // Each ratio is rounded down and then raised by one. A 2400×3400 base with a
                // 1000×1400 print size gives 2+1=3 and 2+1=3, so scale 3. An exact 2000 width
                // still gives 3. A base within the print size gives 1, which is full size.
                int widthScale = (options.outWidth / mInfo.getPrintBaseWidth())+1;
                int heightScale = (options.outHeight / mInfo.getPrintBaseHeight()) +1;
                int scale = Math.max(widthScale, heightScale);
                UtoolLog.LogD(DEBUG, "deck", "scale="+scale);
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                Bitmap no_draw_sheet = BitmapFactory.decodeResource(getResources(),
                        mInfo.getPrintBaseDrawable(), options);
                if (no_draw_sheet != null) {
                    // The decoded bitmap is copied into a mutable RGB_565 bitmap (two bytes per
                    // pixel), because a Canvas draws only on a mutable bitmap; the original is
                    // recycled at once. If decoding returned null, sheet stays null and nothing is
                    // shown.
                    sheet = no_draw_sheet.copy(Bitmap.Config.RGB_565, true);
                    no_draw_sheet.recycle();
                
                    Canvas canvas = new Canvas(sheet);
                    
                    Deck.getEditDeck().drawDeckPaper(DeckPrintoutActivity.this, canvas);
                }
            }
            return sheet;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A cancelled task leaves the bar and mTask untouched, and a null result leaves
            // mBitmap as it was.
            if (!this.isCancelled()) {
                mBar.setVisibility(View.GONE);
                if (result != null) {
                    mBitmap = result;
                    mImage.setImageBitmap(mBitmap);
                }
                mTask = null;
            }
        }
    }
}
