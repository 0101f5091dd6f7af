/*
 * Runs a timed two-stage level animation: an AsyncTask fetches the level's settings from the
 * server, a background GameThread advances counters every 30 ms, and a custom View redraws the
 * screen from those shared fields on every frame. FetchLevelTask stores the reply's reward, joke
 * text and stage lengths, then raises loaded. The view waits for loaded, lays itself out and
 * raises viewReady, and the thread waits for both before it counts. The stage field carries the
 * state between them: 1 breaks the firewall, 2 is the hijack, 3 is a success, and 4 or 5 is a
 * failure in stage 1 or stage 2. The shared fields are written on one thread and read on the other
 * without locks, and only loaded, finished and viewReady are volatile.
 */
package org.obbefen.dev.obbefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Level2Activity extends android.support.v7.app.AppCompatActivity {

    /**
     * Drops by one on every even tick of stage 1, so the default 451 ticks take 226 off and leave
     * it at 24, still above zero and drawn.
     */
    public Integer overlayAlpha = 250;
    /**
     * 1 is the firewall stage, 2 the hijack, 3 success with the reward message, 4 stage 1 ended
     * below 100%, and 5 the hijack ended below 100%. onDraw and onBackPressed branch on it.
     */
    public Integer stage = 1;
    /**
     * Raised by applyLevelInfo only after every other reply value is stored, and volatile, so the
     * thread and view see those values once they see true.
     */
    public volatile boolean loaded = false;
    public boolean ready = false;
    public Integer resultCode = 0;
    /**
     * Stage 1 adds one on each tick above 4 that is divisible by 5, so it ends at
     * (stage1Duration-1)/5: 90 for the default 451, or 100 for an lps of 501. Only exactly 100
     * counts as success.
     */
    public Integer progress = 0;
    public String rewardType = "";
    public String rewardAmount = "";
    /**
     * Set by onDraw when FAILED! is drawn or when the stage-1 message animation ends. Once set,
     * that animation stops growing.
     */
    public boolean failed = false;
    public String progressText = "0%";
    public Integer textSize = 0;
    /**
     * Counts the growth steps of the message animation up to 100. After that, textSize shrinks,
     * which gives a grow-then-shrink effect.
     */
    public Integer animTicks = 0;
    public String levelId;
    /**
     * Tick limits for each stage, overwritten from the reply's lps and lps2 before loaded is set.
     */
    public Integer stage1Duration = 451, stage2Duration = 201;
    public String message = "", joke = "";
    public String targetText1 = "", targetText2 = "";
    public String typedText1 = "", typedText2 = "";
    /**
     * screenHeight and bugY stay null until initLayout. The thread touches them only after
     * viewReady, which initLayout sets after assigning both.
     */
    public Integer delay = 300, rewardSet, screenHeight, bugY;
    public boolean paused = false;
    // LevelActivity runs chapter 1 through this class: its own script, no header offset and no
    // hijack stage.
    public String levelScript = "vh_startLevel2.php";
    /**
     * Added to the numeric lvl extra to form the header title. When hijack is true, a full stage 1
     * leads into stage 2 instead of going straight to the reward.
     */
    public Integer levelOffset = 10;
    public boolean hijack = true;

    /**
     * Back closes the screen only once the stage-3 message has finished (ready) or a result stage
     * from 3 to 5 is reached. During play it is ignored.
     */
    @Override
    public void onBackPressed() {
        if ( ready ||  stage >= 3)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new GameView(this.getApplicationContext()));
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The lvl extra is sent with the request and is also parsed as an integer for the header.
        levelId = getIntent().getStringExtra("lvl");
        // Both start here without waiting on each other, since GameThread idles until the reply
        // sets loaded and the view has laid itself out.
        new FetchLevelTask().execute(levelId);
        new GameThread().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends GameThread's wait, also when the level never loaded.
        finished = true;
    }

    /**
     * Keeps the game clock. It counts stage 1, then chooses between the reward, the hijack stage
     * or a stage-1 failure, and for a hijack it counts stage 2.
     */
    class GameThread extends Thread {


        public Integer tick = 0;
        public Integer offset = 0;

        public void run(){
            tick = 0;
            Integer txtoff1 = 0;
            Integer txtoff2 = 0;
            // Loops without sleeping while loaded or viewReady is false. finished ends the loop
            // either after stage 1's last tick or from onDestroy.
            while (!finished) {
                if (viewReady && loaded) {
                    try {

                        if (tick < stage1Duration) {
                            if (tick % 2 == 0) {
                                overlayAlpha--;
                            }
                            if (tick > 4 && tick % 5 == 0) {
                                progress++;
                                progressText = progress + "%";
                            }
                            // Types one character per even tick and finishes the first line before
                            // starting the second, so a 10-character first line takes 20 ticks.
                            if(tick % 2 == 0) {
                                if(targetText1.length() > txtoff1){
                                    typedText1 += targetText1.substring(txtoff1, txtoff1 + 1);
                                    txtoff1 += 1;
                                } else if(targetText2.length() > txtoff2){
                                    typedText2 += targetText2.substring(txtoff2, txtoff2 + 1);
                                    txtoff2 += 1;
                                }
                            }


                            // The bug climbs 18 px per tick until it reaches half the height plus
                            // a thirtieth, then jumps back to 13/16 of the height. With a height
                            // of 1600 it rises from 1300 until it is at or above 853, then
                            // restarts at 1300.
                            if (bugY > screenHeight / 2 + screenHeight / 30)
                                bugY -= 18;
                            else
                                bugY =  (screenHeight/16)*13;
                            tick++;
                            Thread.sleep(30);

                        } else finished = true;

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


            }
            // Only exactly 100 counts here. Anything lower, such as the default 90, sets stage 4,
            // which skips both the reward and the hijack.
            if (progress == 100) {
                message = "Firewall Smashed!";
            }else stage = 4;

            try {
                // During this pause the stage is still 1 or 4, so onDraw shows SUCCESS! or FAILED!
                // and animates the stage-1 message before the stage changes.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Without hijack, a success goes straight to stage 3 and the reward message.
            if (stage < 4 && !hijack) {
                stage = 3;
                showReward();
            } else if (stage < 4) {
                // Stage 2 restarts tick and progress from zero, and resultCode becomes 2.
                resultCode = 2;
                stage = 2;
                tick = 0;
                progress = 0;
                progressText = "0%";

                Log.e("SS", "NOCH");
                // Exits once the branch below sets stage to 3 or 5.
                while (stage != 3 && stage != 4 && stage != 5) {
                    if (viewReady && loaded) {
                        try {

                            if (tick < stage2Duration) {

                                // Adds one percent per even tick above 1, so the default 201 ticks
                                // give exactly 100, from ticks 2 to 200.
                                if (tick > 1 && tick % 2 == 0) {
                                    progress++;
                                    progressText = progress + "%";
                                }


                                // Same climb as in stage 1, but the bug turns back at a third of
                                // the height plus a thirtieth.
                                if (bugY > screenHeight / 3 + screenHeight / 30)
                                    bugY -= 18;
                                else
                                    bugY =  (screenHeight/16)*13;
                                tick++;
                                Thread.sleep(30);

                            } else {
                                // Stage 3 stands only at 100%; otherwise the stage becomes 5.
                                // showReward runs in both cases, but onDraw draws the message only
                                // for stage 3.
                                stage = 3;
                                finished = true;
                                if (progress < 100)
                                    stage = 5;
                                showReward();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                }
            }
        }
    }

    /**
     * Builds the reward text from the reply and restarts the message animation by zeroing textSize
     * and animTicks. With an empty rewardType it changes nothing, so any earlier message stays.
     */
    void showReward() {
        if (!rewardType.equals("")) {
            message = ("+" + rewardAmount + " " + rewardType + "!");
            rewardSet = 1;
            animTicks = 0;
            textSize = 0;
        }
    }

    /**
     * Fetches the level settings off the main thread and applies them back on the main thread in
     * onPostExecute.
     */
    class FetchLevelTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            return fetchLevelInfo(args);
        }

        @Override
        protected void onPostExecute(String returnString) {
            applyLevelInfo(returnString);
        }

        protected String fetchLevelInfo(String... args) {
            String url = ApiUrlBuilder.buildUrl(getApplicationContext(), "lvl", args[0], levelScript);
            Log.e("PARAMS", args[0]);
            // Describes the step that failed if an IOException is thrown
            String error = "URL isn't valid";
            try {
                URL apiUrl = new URL(url);
                error = "Failed to open Connection";
                HttpURLConnection con = (HttpURLConnection) apiUrl.openConnection();
                error = "Failed to get Response Code";
                int responseCode = con.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Any status other than 200 returns a fixed error string instead of the body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    error = "Failed to get API Response";
                    BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                    error = "Failed to read Response";
                    // Reads one byte at a time until end of stream. toString then decodes the
                    // bytes with the platform default charset.
                    int current = in.read();
                    while (current != -1) {
                        baos.write(current);
                        current = in.read();
                    }
                    con.disconnect();
                    return baos.toString();
                }else{
                    con.disconnect();
                    return "Request failed!";
                }
            } catch (MalformedURLException e) {
                return "URL isn't valid";
            }catch(IOException e){
                return error;
            }
        }

        protected void applyLevelInfo(String response){
            Log.e("ESS", response);
            // Replies of five characters or fewer show a toast and close the screen. Longer non-JSON
            // replies, such as the error strings from fetchLevelInfo, throw JSONException and do
            // the same.
            if(response.length() > 5) {
                try {
                    // JSONException is thrown both for text that is not JSON and for a missing key
                    // on getString, and both cases are handled below.
                    JSONObject levelInfo = new JSONObject(response);
                    // Any result other than "0" clears rewardType, so message is not replaced by a
                    // reward at the end of stage 2. A result of "2" instead opens CareerActivity and
                    // closes the screen.
                    if (levelInfo.getString("result").equals("0")) {
                        rewardType = levelInfo.getString("rtype");
                        rewardAmount = levelInfo.getString("ramount");
                    } else{

                        if(levelInfo.getString("result").equals("2")){
                            Toast.makeText(getApplicationContext(), "Not enough Energy!", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), CareerActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        rewardAmount = "0";
                        rewardType = "";
                    }
                    // joke must hold two parts joined by "::", because initLayout splits it and
                    // reads index 1.
                    joke = levelInfo.getString("joke");

                    // Both values must parse as decimal integers, whether they arrive as JSON
                    // strings or as numbers.
                    stage1Duration = Integer.parseInt(levelInfo.getString("lps"));
                    stage2Duration = Integer.parseInt(levelInfo.getString("lps2"));

                    // Set last, after every value above, so neither the thread nor the view starts
                    // with the default durations or an empty joke.
                    loaded = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }else{
                Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }

    /**
     * Written by GameThread, onDestroy and initLayout and read on other threads, hence volatile.
     */
    public volatile boolean finished = false, viewReady = false;

    /**
     * Draws everything from the activity's fields. It lays itself out on the first frame after
     * loaded and then keeps redrawing itself.
     */
    public class GameView extends View {

        private Bitmap serverIcon, networkIcon, bugIcon, firewallImage, background;
        private int viewWidth = 0, topOffset = 0, smallTextSize = 0, titleTextSize = 0, mediumTextSize = 0, baseOffset = 0, spacing = 0, extra = 0;
        private Paint paint;
        private int viewHeight;
        private boolean initialized;
        private int indices[] = new int[]{1,2,3,4,5,6,7,8,9,10,11,12};
        private Rect bounds = new Rect();

        public GameView(Context context) {
            super(context);
        }

        /**
         * Runs once, on the UI thread, from the first frame after loaded. Sizes come from the
         * view's measured width and height, and each bitmap is decoded and scaled to a fraction of
         * them, such as a fifth of the width for the server and network icons.
         */
        private void initLayout() {
            // Uses the viewHeight stored by the black frames drawn before loading, because the
            // current height is read only on the next line.
            bugY =(viewHeight/4)*3;
            viewHeight = getHeight();
            screenHeight = viewHeight;
            viewWidth = getWidth();

            topOffset = baseOffset + 50;

            // Converts 14, 22 and 18 sp to pixels for the current display density.
            smallTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
            titleTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics());
            mediumTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());


            paint = new Paint();


            background = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.lvlbg2);
            background = scaleBitmap(background, viewWidth, viewHeight);

            bugIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.bug1);
            bugIcon = scaleBitmap(bugIcon, viewWidth / 12, viewWidth / 12);

            serverIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.serv);
            serverIcon = scaleBitmap(serverIcon, viewWidth / 5, viewWidth / 5);

            networkIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.bnet);
            networkIcon = scaleBitmap(networkIcon, viewWidth / 5, viewWidth / 5);

            firewallImage = BitmapFactory
                    .decodeResource(getApplicationContext().getResources(),
                            R.drawable.fwall);

            firewallImage = scaleBitmap(firewallImage, viewWidth, (viewHeight / 10));
            initialized = true;
            // viewReady releases GameThread, so it is set after bugY and screenHeight, which the
            // thread reads.
            viewReady = true;
            // joke needs at least one "::", because jokeParts[1] is read. Any third part is
            // ignored.
            String[] jokeParts = joke.split("::");

            targetText1 = jokeParts[0];
            targetText2 = jokeParts[1];
        }

        /**
         * Scales by separate x and y factors, so the aspect ratio is not kept: 400x200 to 216x216
         * uses 0.54 and 1.08. The source bitmap is recycled, so callers must use only the returned
         * bitmap.
         */
        public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
            //get the original width and height
            int width = bitmapToScale.getWidth();
            int height = bitmapToScale.getHeight();
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bitmap
            matrix.postScale((float) newWidth / width, (float) newHeight / height);
            // recreate the new Bitmap and set it back
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight(), matrix, false);
            bitmapToScale.recycle();
            return resizedBitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Until loaded, the view draws only a black screen and layout waits.
            if (loaded) {
                if (!initialized)
                    initLayout();

                canvas.drawBitmap(background, 0, 0, null);

                /* Draw Header */
                paint.setColor(Color.argb(100, 100, 100, 100));
                // The header bar is a twelfth of the height tall, and the title is centred in it
                // using its text bounds.
                canvas.drawRect(0, 0, viewWidth, Math.round(viewHeight / 12), paint);
                paint.setTextSize(titleTextSize);
                paint.setColor(Color.WHITE);
                Rect bounds = new Rect();
                // levelId must be numeric, and the header adds levelOffset to it, so chapter 2's
                // "lvl" 3 is drawn as Level 13.
                String txt = "Level " + (Integer.parseInt(levelId) + levelOffset);
                paint.getTextBounds(txt, 0, txt.length(), bounds);
                canvas.drawText(txt, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 12) / 2
                        + bounds.height() / 2, paint);



                paint.reset();
                paint.setColor(Color.argb(40, 100, 100, 100));
                paint.setStrokeWidth(1);
                paint.setAntiAlias(true);
                // With a height of 1920 the status box runs from y 240 to y 400: 160 + 160 - 80
                // down to 3 * 160 - 80.
                canvas.drawRect((viewWidth / 50), (viewHeight / 12) + (viewHeight / 12) - (viewHeight / 24), viewWidth - (viewWidth / 50), Math.round((viewHeight / 12) + (viewHeight / 12) + (viewHeight / 12) - (viewHeight / 24)), paint);

                paint.setColor(Color.rgb(89,171,227));
                paint.setTextSize(smallTextSize);

                paint.getTextBounds("Status:", 0, "Status:".length(), bounds);
                canvas.drawText("Status:", (viewWidth / 50) + (viewWidth / 40), (viewHeight / 12) + (viewHeight / 12) - (viewHeight / 75), paint);


                // Stages 1 and 4 show the firewall label, and stages 2, 3 and 5 show the hijack
                // label.
                if (stage == 1 || stage == 4) {
                    paint.setColor(Color.WHITE);
                    paint.getTextBounds("Smashing Firewall", 0, "Smashing Firewall".length(), bounds);
                    canvas.drawText("Smashing Firewall", (viewWidth / 50) + (viewWidth / 40), ((viewHeight / 12) + (viewHeight / 12)) + viewHeight / 40, paint);
                } else if(stage > 1 && stage <= 5) {
                    paint.setColor(Color.WHITE);
                    paint.getTextBounds("Hijacking", 0, "Hijacking".length(), bounds);
                    canvas.drawText("Hijacking", (viewWidth / 50) + (viewWidth / 40), ((viewHeight / 12) + (viewHeight / 12)) + viewHeight / 40, paint);
                }

                // Excludes stage 2, because finished stays true from stage 1 while the hijack is
                // still running.
                if(finished && (stage == 1 || stage >= 3)){
                    if(progress == 100){
                        paint.setColor(Color.GREEN);
                        paint.setTextSize(mediumTextSize);
                        paint.getTextBounds("SUCCESS!", 0, "SUCCESS!".length(), bounds);
                        canvas.drawText("SUCCESS!", ((viewWidth/2)+(viewWidth/2)/3), ((viewHeight / 12) + (viewHeight / 12)) + viewHeight / 80, paint);
                    } else {
                        paint.setColor(Color.RED);
                        paint.setTextSize(mediumTextSize);
                        paint.getTextBounds("FAILED!", 0, "FAILED!".length(), bounds);
                        canvas.drawText("FAILED!", ((viewWidth/2)+(viewWidth/2)/3), ((viewHeight / 12) + (viewHeight / 12)) + viewHeight / 80, paint);
                        // Setting failed here also stops the stage-1 message animation below.
                        failed = true;
                    }
                }

                /* Draw Progress */
                paint.setColor(Color.argb(100, 100, 100, 100));
                paint.setColor(Color.argb(80, 89, 171, 227));
                // The progress circle is centred at 2/12 of the height, with a radius of a tenth
                // of the width.
                canvas.drawCircle(viewWidth/2 ,(viewHeight / 12) + (viewHeight/12)  , viewWidth/10, paint);

                paint.reset();
                paint.setTextSize(titleTextSize);
                paint.setColor(Color.WHITE);
                paint.getTextBounds(progressText, 0, progressText.length(), bounds);
                canvas.drawText(progressText, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 12) + (viewHeight/12)
                        + bounds.height() / 2, paint);
                paint.reset();

                canvas.drawBitmap(serverIcon, (viewWidth / 2) - ((viewWidth / 5) / 2), viewHeight / 4, paint);

                // The paint's alpha fades the firewall bitmap as overlayAlpha falls. At 0 or
                // below, the bitmap is no longer drawn.
                if (overlayAlpha > 0) {
                    paint.setColor(Color.argb(overlayAlpha, 4, 95, 153));
                    canvas.drawBitmap(firewallImage, 0, (viewHeight / 2) - (viewHeight / 10) + viewHeight / 60, paint);
                }

                paint.reset();

                /* Draw Textview */
                paint.setColor(Color.argb(130, 100, 100, 100));
                paint.setTextSize(smallTextSize);
                // The first typed line is drawn even when empty, and the second line sits one text
                // height plus 10 px below it.
                paint.getTextBounds(typedText1, 0, typedText1.length(), bounds);
                canvas.drawText(typedText1, (viewWidth / 2) - (bounds.width() / 2), (viewHeight/2)+(viewHeight/8), paint );

                if(typedText2.length() > 0) {
                    paint.getTextBounds(typedText2, 0, typedText2.length(), bounds);
                    canvas.drawText(typedText2, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 2) + (viewHeight / 8) + bounds.height() + 10, paint);
                }

                paint.reset();
                canvas.drawBitmap(networkIcon, (viewWidth / 2) - ((viewWidth / 5) / 2), (viewHeight - (viewWidth / 5) - viewWidth/10), paint);



                // The bug appears only while stage 1 is running or during stage 2, and both
                // branches draw it the same way with a faint paint.
                if (!finished || stage == 2) {
                    if (stage == 1) {
                        paint.setColor(Color.argb(40, 14, 152, 239));
                        canvas.drawBitmap(bugIcon, (viewWidth / 2) - ((viewWidth / 12) / 2), bugY, paint);
                        paint.reset();

                    } else if (stage == 2) {
                        paint.setColor(Color.argb(40, 14, 152, 239));
                        canvas.drawBitmap(bugIcon, (viewWidth / 2) - ((viewWidth / 12) / 2), bugY, paint);
                        paint.reset();

                    }
                }

                // Grows 5 sp per frame to 100 sp over 20 frames, then shrinks to 35 sp over 13
                // frames, then sets failed and, if it is still 0, sets resultCode to 1.
                if(!message.equals("") && stage == 1) {
                    paint.reset();
                    if(textSize < 100 && animTicks < 100 && !failed){
                        textSize += 5;
                        animTicks += 5;
                    }else if(!failed && animTicks >= 100 && textSize > 35){
                        textSize -= 5;
                    }
                    else if(textSize <= 35){
                        failed = true;
                        if(resultCode == 0){
                            resultCode = 1;
                        }
                    }
                    paint.setColor(Color.argb(180, 89, 171, 227));

                    // textSize is in sp and is converted to pixels on every frame.
                    int calculatedSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());


                    paint.setTextSize(calculatedSize);

                    paint.getTextBounds(message, 0, message.length(), bounds);

                    canvas.drawText(message, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 2), paint);

                }
                // Same animation as stage 1, but it ends by setting ready. If showReward did not
                // reset the counters (empty rewardType) after the stage-1 animation finished,
                // textSize is 35 and animTicks is 100, so ready is set on the first frame.
                if(!message.equals("") && stage == 3 ){
                    paint.reset();
                    if(textSize < 100 && animTicks < 100 && !ready){
                        textSize += 5;
                        animTicks += 5;
                    }else if(!ready && animTicks >= 100 && textSize > 35){
                        textSize -= 5;
                    }
                    else if(textSize <= 35){
                        ready = true;
                    }
                    paint.setColor(Color.argb(180, 89, 171, 227));

                    int calculatedSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());


                    paint.setTextSize(calculatedSize);

                    paint.getTextBounds(message, 0, message.length(), bounds);

                    canvas.drawText(message, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 2), paint);

                }
            } else {
                paint = new Paint();
                paint.setColor(Color.rgb(0,0,0));
                viewWidth = getWidth();
                viewHeight = getHeight();
                canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
            }

            // Both calls keep the view redrawing, so the animation advances every frame with no
            // other trigger.
            postInvalidateDelayed(30);
            invalidate();

        }
    }
}
