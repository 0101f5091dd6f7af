/*
 * Runs a timed hijack screen. onCreate starts a HijackTask, which asks the server to begin
 * hijacking the target named in the intent, and a ProgressThread, which waits until the reply sets
 * ready. The reply's lps and lps2 values set how many frames of about 30 ms the firewall stage and
 * the hijack stage last. The thread advances progress, firewallAlpha, bugY, the typed lines and
 * stage, and GameView redraws continuously from those shared fields. GameView also drives the
 * typeTextSize zoom and sets failed and stage3Done, while any reply other than result 0 shows a
 * toast and closes the screen.
 */
package org.obbefen.dev.obbefen;

import android.content.Context;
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Level3Activity extends android.support.v7.app.AppCompatActivity {

    /**
     * Set by ProgressThread when a stage runs out of frames and by onDestroy; the stage-1 loop
     * exits on it, and GameView uses it to show the result label and hide the bug.
     */
    public volatile boolean finished = false;

    /**
     * Opacity of the firewall tint; ProgressThread lowers it by one every second stage-1 frame, so
     * with the default 451 frames it falls by 226 to 24.
     */
    public Integer firewallAlpha = 250;
    /**
     * Top edge of the bug bitmap in pixels, first set in setup and then moved upward by
     * ProgressThread.
     */
    public Integer bugY;

    /*
    STAGES
    1. Smashing the firewall
    2. Hijacking
    3. Hijack successful
    4. Firewall not smashed
    5. Hijack failed
     */

    public Integer stage = 1;
    /**
     * Copy of the view height that ProgressThread uses for the bug path; it is set only in setup,
     * which is why the thread waits for viewReady.
     */
    public Integer screenHeight;

    /**
     * Set on the main thread when the server replies with result 0; until then GameView paints
     * black and ProgressThread does not advance.
     */
    public volatile boolean ready = false;
    /**
     * Set once the stage-3 zoom has shrunk back to 35 sp; it lets the back button close the
     * screen.
     */
    public boolean stage3Done = false;

    /**
     * Set to 1 when the stage-1 zoom finishes and to 2 when ProgressThread enters the hijack
     * stage.
     */
    public Integer resultCode = 0;

    /**
     * Percent shown in the circle; both stages count it up from 0, and a stage succeeds only when
     * it is exactly 100 as its frames run out.
     */
    public Integer progress = 0;
    public String progressText = "0%";

    /**
     * Size in sp of the zoomed typedText; GameView grows it by 5 per frame to 100, then shrinks it
     * by 5 to 35.
     */
    public Integer typeTextSize = 0;
    /**
     * Counts the growth steps so that, after reaching 100, the zoom shrinks instead of growing
     * again.
     */
    public Integer typeProgress = 0;

    /**
     * Number of stage-1 frames, replaced by the server's lps. Progress rises on frames 5, 10 and
     * so on, so 451 frames reach only 90%, while 501 frames reach exactly 100% (frames 5 to 500,
     * 100 steps).
     */
    public Integer stage1Duration = 451;
    /**
     * Number of stage-2 frames, replaced by lps2. Progress rises on even frames from 2, so 201
     * frames (2 to 200) give 100 steps and 100%, while 200 frames give 99% and end in stage 5.
     */
    public Integer stage2Duration = 201;
    /**
     * Taken from the launching intent; it is sent to the server and shown in the header.
     */
    public String target;
    public String typedText = "";
    public String auxText = "";

    /**
     * ProgressThread copies these one character at a time into firstLineText and then
     * secondLineText; while both are empty, nothing is copied.
     */
    public String firstLineSource = "";
    public String secondLineSource = "";

    public String firstLineText = "";
    public String secondLineText = "";

    /**
     * Set at the end of setup, which runs on the first ready frame; ProgressThread waits for it so
     * that the bitmaps and screenHeight exist.
     */
    public volatile boolean viewReady = false;

    @Override
    public void onBackPressed() {
        // Back is ignored while the firewall or hijack stage runs; it closes the screen once stage
        // 3, 4 or 5 is reached or the success zoom is done.
        if (stage3Done || stage >= 3) {
            finish();
        }
    }

    /**
     * Full-screen view that paints the level from the activity's shared fields and keeps
     * scheduling its own redraws.
     */
    public class GameView extends View {
        private Bitmap backgroundBitmap;
        private Bitmap servBitmap;
        private Bitmap bnetBitmap;
        private Bitmap firewallBitmap;
        private Bitmap bugBitmap;
        private Paint paint;
        /**
         * Cached view size; every position below is a fraction of these values.
         */
        private int viewWidth = 0, viewHeight, textTop = 0;
        private int smallTextSize = 0;
        private int largeTextSize = 0;
        private int mediumTextSize = 0;
        private int spareOffset = 0;
        private int spareInt = 0;
        private int spareInt2 = 0;
        private int[] spareSteps = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        private Rect spareRect = new Rect();
        /**
         * True after setup has loaded and scaled the bitmaps, so setup runs only once.
         */
        private boolean layoutReady;

        public GameView(Context context) {
            super(context);
        }

        /**
         * Loads each drawable and scales it to a fraction of the view. The background fills the
         * view, the bug is a square one twelfth of the width, the icons are squares one fifth of
         * the width, and the firewall is full width and a tenth of the height; a 1080 x 1920 view
         * gives a 90 px bug, 216 px icons and a 1080 x 192 firewall.
         */
        private void setup() {
            // Uses the viewHeight cached by the black frames before this method refreshes it;
            // integer division gives, for example, 1920 / 4 * 3 = 1440, three quarters down.
            bugY = viewHeight / 4 * 3;
            screenHeight = viewHeight = getHeight();
            viewWidth = getWidth();
            textTop = spareOffset + 50;

            // Text sizes given in sp are converted to pixels for the display density.
            smallTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
            largeTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics());
            mediumTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());

            paint = new Paint();

            // Load background Bitmap
            backgroundBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.lvlbg2);
            backgroundBitmap = scaleBitmap(backgroundBitmap, viewWidth, viewHeight);
            bugBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.bug1);
            bugBitmap = scaleBitmap(bugBitmap, viewWidth / 12, viewWidth / 12);
            servBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.serv);
            servBitmap = scaleBitmap(servBitmap, viewWidth / 5, viewWidth / 5);
            bnetBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.bnet);
            bnetBitmap = scaleBitmap(bnetBitmap, viewWidth / 5, viewWidth / 5);
            firewallBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.fwall);
            firewallBitmap = scaleBitmap(firewallBitmap, viewWidth, viewHeight / 10);

            // Both flags are set only after every bitmap exists, because onDraw and ProgressThread
            // depend on them.
            layoutReady = true;
            viewReady = true;
        }

        /**
         * Builds a scaled copy with a matrix whose factors are the wanted size divided by the
         * actual size, so a 400 px wide source asked for 216 px scales by 0.54. The input is
         * recycled, so callers must replace their reference with the result, as setup does.
         */
        public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix m = new Matrix();
            m.postScale((float) wantedWidth / width,
                    (float) wantedHeight / height);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    width, height, m, false);
            bitmap.recycle();
            return newBitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Before the server reply only a black rectangle is painted; the first ready frame
            // runs setup.
            if (ready) {
                if (!layoutReady) {
                    setup();
                }
                // Draw background
                canvas.drawBitmap(backgroundBitmap, 0f, 0f, null);

                paint.setColor(Color.argb(100, 100, 100, 100));
                // Grey header band one twelfth of the height: at 1920 px it is 160 px tall, and
                // the title baseline at 80 plus half the text height centres the title in it.
                canvas.drawRect(0, 0, viewWidth, Math.round((viewHeight / 12)), paint);

                paint.setTextSize(largeTextSize);
                paint.setColor(Color.WHITE);
                Rect bounds = new Rect();

                String text = "Hijack " + target;

                paint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 12) / 2 + (bounds.height() / 2), paint);

                paint.reset();
                paint.setColor(Color.argb(40, 100, 100, 100));
                paint.setStrokeWidth(1);
                paint.setAntiAlias(true);

                // Status panel inset by 1/50 of the width on each side and spanning 1.5 to 2.5
                // twelfths of the height, so the progress circle at 2/12 is centred in it
                // vertically.
                canvas.drawRect(viewWidth / 50, (viewHeight / 12 + viewHeight / 12) - (viewHeight / 24), viewWidth - viewWidth / 50, Math.round(viewHeight / 12 + viewHeight / 12 + viewHeight / 12) - (viewHeight / 24), paint);
                paint.setColor(Color.rgb(89, 171, 227));
                paint.setTextSize(smallTextSize);

                String status = "Status:";
                paint.getTextBounds(status, 0, status.length(), bounds);
                canvas.drawText(status, viewWidth / 50 + viewWidth / 40, (viewHeight / 12 + viewHeight / 12) - viewHeight / 75, paint);
                // Stages 1 and 4 belong to the firewall step; stages 2, 3 and 5 belong to the
                // hijack step.
                if (stage == 1 || stage == 4) {
                    paint.setColor(Color.WHITE);
                    String statusValue = "Smashing Firewall";
                    paint.getTextBounds(statusValue, 0, statusValue.length(), bounds);
                    canvas.drawText(statusValue, viewWidth / 50 + viewWidth / 40, (viewHeight / 12 + viewHeight / 12) + viewHeight / 40, paint);
                } else if (stage > 1 && stage <= 5) {
                    paint.setColor(Color.WHITE);
                    String statusValue = "Hijacking";
                    paint.getTextBounds(statusValue, 0, statusValue.length(), bounds);
                    canvas.drawText(statusValue, viewWidth / 50 + viewWidth / 40, (viewHeight / 12 + viewHeight / 12) + viewHeight / 40, paint);
                }

                // Shows the result once stage 1 has run out (the stage is still 1 during the
                // one-second pause) or in stages 3 to 5. finished stays true through stage 2, so
                // the stage test hides the label while hijacking.
                if (finished && (stage == 1 || stage >= 3)) {
                    if (progress == 100) {
                        paint.setColor(Color.GREEN);
                        paint.setTextSize(mediumTextSize);
                        String statusValue = "SUCCESS!";
                        paint.getTextBounds(statusValue, 0, statusValue.length(), bounds);
                        canvas.drawText(statusValue, (viewWidth / 2) + (viewWidth / 2) / 3, (viewHeight / 12 + viewHeight / 12) + viewHeight / 80, paint);
                    } else {
                        paint.setColor(Color.RED);
                        paint.setTextSize(mediumTextSize);
                        String statusValue = "FAILED!";
                        paint.getTextBounds(statusValue, 0, statusValue.length(), bounds);
                        canvas.drawText(statusValue, (viewWidth / 2) + (viewWidth / 2) / 3, (viewHeight / 12 + viewHeight / 12) + viewHeight / 80, paint);
                        // A stage ending below 100% marks the level failed, which also stops the
                        // stage-1 zoom from growing.
                        failed = true;
                    }
                }

                paint.setColor(Color.argb(100, 100, 100, 100));

                paint.setColor(Color.argb(80, 89, 171, 227));

                // Translucent circle behind the percentage, with a radius of one tenth of the
                // width, centred on the status panel.
                canvas.drawCircle(viewWidth / 2, viewHeight / 12 + viewHeight / 12, viewWidth / 10, paint);

                paint.reset();
                paint.setTextSize(largeTextSize);
                paint.setColor(Color.WHITE);
                paint.getTextBounds(progressText, 0, progressText.length(), bounds);
                canvas.drawText(progressText, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 12 + viewHeight / 12) + (bounds.height() / 2), paint);

                paint.reset();

                canvas.drawBitmap(servBitmap, viewWidth / 2 - (viewWidth / 5) / 2, viewHeight / 4, paint);

                // The bitmap is drawn with the paint's alpha, so lowering firewallAlpha fades it,
                // and at 0 or below it is skipped.
                if (firewallAlpha > 0) {
                    paint.setColor(Color.argb(firewallAlpha, 4, 95, 153));
                    canvas.drawBitmap(firewallBitmap, 0f, viewHeight / 2 - viewHeight / 10 + viewHeight / 60, paint);
                }

                paint.reset();

                paint.setColor(Color.argb(130, 100, 100, 100));
                paint.setTextSize(smallTextSize);

                paint.getTextBounds(firstLineText, 0, firstLineText.length(), bounds);
                // The typed lines are centred at five eighths of the height, below the firewall;
                // the second line sits one text height plus 10 px lower.
                canvas.drawText(firstLineText, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 2 + viewHeight / 8), paint);

                if (secondLineText.length() > 0) {
                    paint.getTextBounds(secondLineText, 0, secondLineText.length(), bounds);
                    canvas.drawText(secondLineText, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 2 + viewHeight / 8) + bounds.height() + 10, paint);
                }

                paint.reset();
                // The network icon sits at the bottom, one tenth of the width above the edge.
                canvas.drawBitmap(bnetBitmap, viewWidth / 2 - (viewWidth / 5) / 2, viewHeight - (viewWidth / 5) - viewWidth / 10, paint);

                // The bug is drawn only while stage 1 is still running or during the hijack stage.
                if (!finished || stage == 2) {
                    if (stage == 1) {
                        paint.setColor(Color.argb(40, 14, 152, 239));
                        canvas.drawBitmap(bugBitmap, viewWidth / 2 - (viewWidth / 12) / 2, bugY, paint);
                        paint.reset();
                    } else if (stage == 2) {
                        paint.setColor(Color.argb(40, 14, 152, 239));
                        canvas.drawBitmap(bugBitmap, viewWidth / 2 - (viewWidth / 12) / 2, bugY, paint);
                        paint.reset();
                    }
                }
                // Zoom of 'Firewall Smashed!': 20 frames grow it from 0 to 100 sp, then 13 frames
                // shrink it to 35 sp, where failed is set and resultCode becomes 1 if it is still
                // 0. The text then stays at 35 sp.
                if (!typedText.equals("") && stage == 1) {
                    paint.reset();
                    if (typeTextSize < 100 && typeProgress < 100 && !failed) {
                        typeTextSize += 5;
                        typeProgress += 5;
                    } else if (!failed && typeProgress >= 100 && typeTextSize > 35) {
                        typeTextSize -= 5;
                    } else if (typeTextSize <= 35) {
                        failed = true;
                        if (resultCode == 0) {
                            resultCode = 1;
                        }
                    }


                    paint.setColor(Color.argb(180, 89, 171, 227));
                    // typeTextSize is in sp and is converted to pixels on every frame.
                    int textSize1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, typeTextSize, getResources().getDisplayMetrics());
                    paint.setTextSize(textSize1);
                    paint.getTextBounds(typedText, 0, typedText.length(), bounds);
                    canvas.drawText(typedText, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 2), paint);
                }
                // Same zoom for the stage-3 text, except that reaching 35 sp sets stage3Done;
                // ProgressThread resets both counters to 0 before stage 3, so this zoom starts
                // from nothing.
                if (!typedText.equals("") && stage == 3) {
                    paint.reset();
                    if (typeTextSize < 100 && typeProgress < 100 && !stage3Done) {
                        typeTextSize += 5;
                        typeProgress += 5;
                    } else if (!stage3Done && typeProgress >= 100 && typeTextSize > 35) {
                        typeTextSize -= 5;
                    } else if (typeTextSize <= 35) {
                        stage3Done = true;
                    }
                    paint.setColor(Color.argb(180, 89, 171, 227));
                    int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, typeTextSize, getResources().getDisplayMetrics());
                    paint.setTextSize(textSize);
                    paint.getTextBounds(typedText, 0, typedText.length(), bounds);
                    canvas.drawText(typedText, (viewWidth / 2) - (bounds.width() / 2), (viewHeight / 2), paint);
                }
            } else {
                // The size is cached here as well, and setup reads it for the first bugY.
                paint = new Paint();
                paint.setColor(Color.rgb(0, 0, 0));
                viewWidth = getWidth();
                viewHeight = getHeight();
                canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
            }
            // Schedules the next frame, so the view keeps redrawing, and both zooms advance once
            // per drawn frame.
            postInvalidateDelayed(30);
            invalidate();
        }
    }

    /**
     * Background clock for both stages. It waits for ready and viewReady, runs stage 1 for
     * stage1Duration frames, decides from progress whether the firewall fell, and then runs stage
     * 2 for stage2Duration frames.
     */
    class ProgressThread extends Thread {
        public Integer frameCount = 0, spareCounter = 0;

        @Override
        public void run() {
            Integer firstLineOffset = 0, secondLineOffset = 0;
            frameCount = 0;
            // Frames advance only while both flags are true; the loop ends when the frames run out
            // or onDestroy sets finished.
            while (!finished) {
                if (viewReady && ready) {
                    try {
                        if (frameCount < stage1Duration) {
                            if (frameCount % 2 == 0) {
                                firewallAlpha--;
                            }
                            if (frameCount > 4 && frameCount % 5 == 0) {
                                progress++;
                                progressText = progress + "%";
                            }
                            // On even frames one character of the first source line is appended,
                            // and once that line is complete the second line continues.
                            if (frameCount % 2 == 0) {
                                if (firstLineSource.length() > firstLineOffset) {
                                    firstLineText += firstLineSource.substring(firstLineOffset, firstLineOffset + 1);
                                    firstLineOffset++;
                                } else if (secondLineSource.length() > secondLineOffset) {
                                    secondLineText += secondLineSource.substring(secondLineOffset, secondLineOffset + 1);
                                    secondLineOffset++;
                                }
                            }
                            // The bug climbs 18 px per frame from 13/16 of the height until it
                            // passes just below the middle, then jumps back; at 1920 px it starts
                            // at 1560 and wraps above 1024, about 30 frames per trip.
                            if (bugY > screenHeight / 2 + screenHeight / 30) {
                                bugY -= 18;
                            } else {
                                bugY = (screenHeight / 16) * 13;
                            }

                            frameCount++;
                            sleep(30);
                        } else {
                            finished = true;
                        }
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
            }

            // Only exactly 100% counts as a smashed firewall; anything less switches to stage 4,
            // and the hijack never runs.
            if (progress == 100) {
                typedText = "Firewall Smashed!";
            } else {
                stage = 4;
            }
            // The hijack only runs once the firewall is smashed
            try {
                // The pause lets the 'Firewall Smashed!' zoom play before the stage changes to 2.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The stage is still 1 here only when progress reached 100.
            if (stage < 4) {
                resultCode = 2;
                stage = 2;

                frameCount = 0;
                // Progress is reset so that the hijack counts up from 0%.
                progress = 0;

                progressText = "0%";
                Log.e("SS", "NOCH");
                // Runs until the frame budget sets stage 3 or 5.
                while (stage != 3 && stage != 4 && stage != 5) {
                    if (viewReady && ready) {
                        try {
                            if (frameCount < stage2Duration) {
                                if (frameCount > 1 && frameCount % 2 == 0) {
                                    progress++;
                                    progressText = progress + "%";
                                }
                                // During the hijack the bug climbs to just below one third of the
                                // height; at 1920 px it wraps above 704, about 48 frames per trip.
                                if (bugY > screenHeight / 3 + screenHeight / 30) {
                                    bugY -= 18;
                                } else {
                                    bugY = (screenHeight / 16) * 13;
                                }

                                frameCount++;
                                sleep(30);
                            } else {
                                // Animation 2 end
                                typeTextSize = 0;
                                // The zoom counters are reset so the stage-3 zoom starts at 0 sp;
                                // stage 3 is kept only with exactly 100%, otherwise it becomes 5.
                                typeProgress = 0;
                                stage = 3;
                                finished = true;
                                if (progress < 100) {
                                    stage = 5;
                                }
                                // GameView draws typedText only in stage 3, so this text is not
                                // shown in stage 5.
                                typedText = "Hijack successful!";
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    public Integer spareValue = 300;
    /**
     * failed is set by GameView when a stage ends below 100% or when the stage-1 zoom finishes.
     */
    public boolean spareFlag = false, failed = false;
    public String errorMessage = "", lastResult = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows the view first, then starts the request and the thread; both the view and the
        // thread stay idle until the reply sets ready.
        super.onCreate(savedInstanceState);

        GameView gameView = new GameView(getApplicationContext());
        setContentView(gameView);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        target = getIntent().getStringExtra("target");

        HijackTask task = new HijackTask();
        task.execute(new String[]{target});
        new ProgressThread().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends ProgressThread's wait, also when the hijack never became ready.
        finished = true;
    }

    /**
     * doInBackground runs the request off the main thread, and onPostExecute hands its string to
     * handleResponse on the main thread, where toasts and finish can run.
     */
    class HijackTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestHijack((String[]) params);
        }


        @Override
        protected void onPostExecute(Object output) {
            handleResponse((String) output);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the whole response body on HTTP 200 and 'Request failed!' for any other status.
         * outString is overwritten before each step, so when a step throws, the returned text
         * names that step.
         */
        protected String requestHijack(String... params) {
            String urlString = ApiUrlBuilder.buildUrl(getApplicationContext(), "target", params[0], "vh_startHijack.php");
            Log.e("PARAMS", params[0]);
            URL url = null;
            String outString = "URL isn't valid";
            try {
                url = new URL(urlString);
                outString = "Failed to open Connection";
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                outString = "Failed to get Response Code";
                int responseCode = urlConnection.getResponseCode();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    outString = "Failed to get API Response";
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    outString = "Failed to read Response";
                    // Reads the body one byte at a time until -1; toString decodes it with the
                    // platform's default charset.
                    for (int ch = in.read(); ch != -1; ch = in.read()) {
                        body.write(ch);
                    }
                    outString = body.toString();
                } else {
                    outString = "Request failed!";
                }
                urlConnection.disconnect();

            } catch (MalformedURLException e) {
                // outString names the step that failed
            } catch (IOException e) {
                // outString names the step that failed
            }
            return outString;
        }

        /**
         * Expects a JSON object with a string result field. Result '0' applies lps and lps2 as
         * frame counts and sets ready; '2' and '5' show their own toasts, any other result shows a
         * generic one, and all of these close the screen.
         */
        protected void handleResponse(String input) {
            Log.e("ESS", input);
            // Every fallback message from requestHijack is longer than five characters. Those
            // messages reach the JSON parser and end in the JSONException branch, which shows the
            // same toast and closes the screen as a short reply does.
            if (input.length() > 5) {
                JSONObject reply;
                try {
                    reply = new JSONObject(input);
                    if (reply.getString("result").equals("0")) {
                        // Both values are read as strings and parsed to ints; for example, lps
                        // '501' gives the 100 progress steps needed to smash the firewall.
                        stage1Duration = Integer.parseInt(reply.getString("lps"));
                        stage2Duration = Integer.parseInt(reply.getString("lps2"));
                        ready = true;
                    } else {
                        if (reply.getString("result").equals("2")) {
                            Toast.makeText(getApplicationContext(), "Not enough Energy!", Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (reply.getString("result").equals("5")) {
                            Toast.makeText(getApplicationContext(), "You already own a hotspot!", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        // ready stays false on every code but 0; closing the screen ends the
                        // progress thread in onDestroy.
                        lastResult = "0";
                        errorMessage = "";

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
