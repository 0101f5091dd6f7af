/*
 * Shows a career screen of 20 levels in two chapters of ten that share one row of ten buttons, and
 * starts a chosen level if the player has enough energy. Each resume runs CareerStatusTask, which
 * fetches status over HTTP on a background thread. On the UI thread it then fills in energy and
 * strength, picks the chapter from the next level, and unlocks and colors the buttons. A button
 * click copies that level's strength, text and energy cost into an info panel and stores the level
 * number in selectedLevel. The start button reads that number and the energy saved by the last
 * status. The three 20-entry tables are indexed by level number minus one and filled in onCreate,
 * which Android runs before onResume.
 */
package org.obbefen.dev.obbefen;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CareerActivity extends android.support.v7.app.AppCompatActivity
{

    /**
     * Buttons for the ten level slots, looked up again on each status response; slot i is level
     * i+1 in chapter 1 and level i+11 in chapter 2.
     */
    private Button levelButtons[] = new Button[10];
    /**
     * Level number, 1 to 20, as text; set when a level button opens the info panel and parsed by
     * the start button.
     */
    private String selectedLevel = "";
    /**
     * Energy from the last parsed status; compared with the selected level's cost before starting
     * it.
     */
    private int energy = 0;
    /**
     * Either 1 or 2; set from the server's next level and also by tapping a chapter header, and
     * read at click time to map buttons to levels.
     */
    public Integer chapter = 1;
    /**
     * Here and below, the 20-entry tables are indexed by level number minus one, so index 12 holds
     * level 13.
     */
    private String[] levelDescriptions = new String[20];
    private String[] levelStrengths = new String[20];
    /**
     * Resource ids of the ten slot buttons in slot order; a click finds its slot by searching this
     * array for the view's id.
     */
    private int[] levelButtonIds = new int[10];
    private int[] levelEnergyCosts = new int[20];

    @Override
    protected void onResume()
    {
        super.onResume();
        // A new task runs each time the screen returns, so energy and unlocked levels reflect any
        // level just played.
        new CareerStatusTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_career);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Energy cost per level, for example level 10 at index 9 costs 5.
        levelEnergyCosts[0] = 3;
        levelEnergyCosts[1] = 3;
        levelEnergyCosts[2] = 3;
        levelEnergyCosts[3] = 3;
        levelEnergyCosts[4] = 4;
        levelEnergyCosts[5] = 4;
        levelEnergyCosts[6] = 4;
        levelEnergyCosts[7] = 4;
        levelEnergyCosts[8] = 4;
        levelEnergyCosts[9] = 5;
        levelEnergyCosts[10] = 3;
        levelEnergyCosts[11] = 3;
        levelEnergyCosts[12] = 4;
        levelEnergyCosts[13] = 4;
        levelEnergyCosts[14] = 4;
        levelEnergyCosts[15] = 4;
        levelEnergyCosts[16] = 5;
        levelEnergyCosts[17] = 5;
        levelEnergyCosts[18] = 5;
        levelEnergyCosts[19] = 6;
        LinearLayout chapter1Layout = findViewById(R.id.lytChapter1);
        chapter1Layout.setClickable(true);
        // Sets chapter to 1 and shows or hides the level panel.
        chapter1Layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                chapter = 1;
                if (findViewById(R.id.lytChapter1Levels).getVisibility() == View.GONE)
                {
                    findViewById(R.id.lytChapter1Levels).setVisibility(View.VISIBLE);
                } else
                {
                    findViewById(R.id.lytChapter1Levels).setVisibility(View.GONE);
                }
            }
        });
        LinearLayout chapter2Layout = findViewById(R.id.lytChapter2);
        chapter2Layout.setClickable(true);
        // The chapter 2 header toggles the same lytChapter1Levels panel, since both chapters use
        // one set of ten buttons; only the chapter value differs.
        chapter2Layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                chapter = 2;
                if (findViewById(R.id.lytChapter1Levels).getVisibility() == View.GONE)
                {
                    findViewById(R.id.lytChapter1Levels).setVisibility(View.VISIBLE);
                } else
                {
                    findViewById(R.id.lytChapter1Levels).setVisibility(View.GONE);
                }
            }
        });
        levelButtonIds[0] = R.id.btnInfoLvl1;
        levelButtonIds[1] = R.id.btnInfoLvl2;
        levelButtonIds[2] = R.id.btnInfoLvl3;
        levelButtonIds[3] = R.id.btnInfoLvl4;
        levelButtonIds[4] = R.id.btnInfoLvl5;
        levelButtonIds[5] = R.id.btnInfoLvl6;
        levelButtonIds[6] = R.id.btnInfoLvl7;
        levelButtonIds[7] = R.id.btnInfoLvl8;
        levelButtonIds[8] = R.id.btnInfoLvl9;
        levelButtonIds[9] = R.id.btnInfoLvl10;
        Button btnClose = findViewById(R.id.btnCloseLevelInfo);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.rltLevelInfo).setVisibility(View.GONE);
            }
        });
        Button btnStart = findViewById(R.id.btnStartLevel);
        btnStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.rltLevelInfo).setVisibility(View.GONE);
                // Example: with energy 3 and level 5 selected, levelEnergyCosts[4] is 4, so the
                // toast shows instead of the level.
                if (energy >= levelEnergyCosts[Integer.parseInt(selectedLevel) - 1])
                {
                    if (chapter == 1)
                    {
                        // Chapter 1 passes the level number unchanged, such as "4".
                        Intent intent = new Intent(getApplicationContext(), LevelActivity.class );
                        intent.putExtra("lvl", selectedLevel);
                        startActivity(intent);
                    } else
                    {
                        Intent intent = new Intent(getApplicationContext(), Level2Activity.class );
                        // Level2Activity gets the level within chapter 2: selectedLevel "13"
                        // becomes "3".
                        intent.putExtra("lvl", "" + (Integer.parseInt(selectedLevel)  - 10));
                        startActivity(intent);
                    }
                } else
                {
                    Toast.makeText(getApplicationContext(), "Not enough energy!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Text shown in the info panel; entries 10 to 19 belong to chapter 2's levels 11 to 20.
        levelDescriptions[0] = "In the first Level of your career, you will learn how to Smash a Firewall.";
        levelDescriptions[1] = "You already smashed your first firewall! Lets see if you can make the next step.";
        levelDescriptions[2] = "You are doing good! Lets see if you are able to Smash this one.";
        levelDescriptions[3] = "Almost halftime! You are getting stronger.";
        levelDescriptions[4] = "Did you notice? The higher the level, the higher the rewards.";
        levelDescriptions[5] = "Good to see you back! This one will really challenge you.";
        levelDescriptions[6] = "Close to your first milestone! Its getting harder.";
        levelDescriptions[7] = "You are doing good! Your remote smash is almost on a very good level.";
        levelDescriptions[8] = "Last level before chapter final! Lets see how strong you are.";
        levelDescriptions[9] = "FINAL! Lets see if you are ready for Global Hotspots!";
        levelDescriptions[10] = "In the first Level of this Chapter, you will learn how to Smash a Firewall and Hijack a target.";
        levelDescriptions[11] = "You already Hijacked your first target! Lets see if you can make the next step.";
        levelDescriptions[12] = "You are doing good! Lets see if you are able to Hijack one.";
        levelDescriptions[13] = "Almost halftime! You are getting stronger.";
        levelDescriptions[14] = "Did you notice? The higher the level, the higher the rewards.";
        levelDescriptions[15] = "Good to see you back! This one will really challenge you.";
        levelDescriptions[16] = "Close to your first milestone! Its getting harder.";
        levelDescriptions[17] = "You are doing good! Your Malware Kit is almost on a very good level.";
        levelDescriptions[18] = "Last level before chapter final! Lets see how strong you are.";
        levelDescriptions[19] = "FINAL! Lets see how strong you are!";
        // Strength of each level as text, shown in the info panel as it is.
        levelStrengths[0] = "18";
        levelStrengths[1] = "220";
        levelStrengths[2] = "580";
        levelStrengths[3] = "800";
        levelStrengths[4] = "1120";
        levelStrengths[5] = "1310";
        levelStrengths[6] = "1640";
        levelStrengths[7] = "1940";
        levelStrengths[8] = "2222";
        levelStrengths[9] = "2600";
        levelStrengths[10] = "2800";
        levelStrengths[11] = "3200";
        levelStrengths[12] = "3750";
        levelStrengths[13] = "4150";
        levelStrengths[14] = "4700";
        levelStrengths[15] = "5400";
        levelStrengths[16] = "6200";
        levelStrengths[17] = "7150";
        levelStrengths[18] = "8200";
        levelStrengths[19] = "9500";
    }

    /**
     * Runs the status request off the main thread; AsyncTask calls onPostExecute on the UI thread,
     * so showStatus may touch views.
     */
    class CareerStatusTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            return fetchStatus(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            showStatus(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Returns either the body of a 200 response or a short error message; both reach
         * showStatus as one string.
         */
        protected String fetchStatus(String... params)
        {
            int responseCode = 0;
            String urlPath = ApiUrlBuilder.buildUrl(getApplicationContext(), "", "", "vh_getCareerStatus.php");
            // The response is reassigned before each step, so the catch returns a message naming
            // the step that failed, such as "Failed to get Response Code" when getResponseCode
            // throws.
            String response = "URL isn't valid";
            URL url;
            HttpURLConnection urlConnection;
            try
            {
                url = new URL(urlPath);
                response = "Failed to open Connection";
                urlConnection = (HttpURLConnection) url.openConnection();
                response = "Failed to get Response Code";
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e)
            {
                return response;
            }
            ByteArrayOutputStream body;
            // Any status other than 200 yields "Request failed!" without reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                response = "Failed to get API Response";
                try
                {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    int current = 0;
                    response = "Failed to read Response";
                    body = new ByteArrayOutputStream();
                    // Reads one byte at a time until read returns -1 at end of stream; the
                    // buffered stream spares a network read per byte.
                    while ((current = in.read()) != -1)
                    {
                        body.write((byte) current);
                    }
                } catch (IOException e)
                {
                    // Closes the connection before returning the read error, as the normal path
                    // does below.
                    urlConnection.disconnect();
                    return response;
                }
                // toString decodes the bytes with the platform default charset.
                response = body.toString();
            } else
            {
                response = "Request failed!";
            }
            urlConnection.disconnect();
            return response;
        }

        protected void showStatus(String response)
        {
            // Logs the raw response or error text at error level under the tag "ESS".
            Log.e("ESS", response);
            // Responses of five characters or fewer get the toast at once. Longer text, including the
            // messages from fetchStatus, goes to the JSON parser, and a parse failure ends in the
            // JSONException catch, which shows the same toast.
            if (response.length() > 5)
            {
                try
                {
                    JSONObject status = new JSONObject(response); //main object for status informations
                    ((TextView) findViewById(R.id.txtCEnergy)).setText(status.getString("energy") + "/25");
                    // Stored for the start button's cost check; the same value is shown out of 25
                    // above.
                    energy = Integer.parseInt(status.getString("energy"));
                    ((TextView) findViewById(R.id.txtBTStr)).setText(status.getString("strength") );
                    // nextlevel counts over both chapters: 1 to 10 lie in chapter 1 and values
                    // above 10 in chapter 2.
                    Integer nextLevel = Integer.parseInt(status.getString("nextlevel"));
                    // Above 10 switches the screen to chapter 2, showing its header and tutor
                    // panel and hiding chapter 1's; otherwise the reverse.
                    if (nextLevel > 10)
                    {
                        chapter = 2;
                        findViewById(R.id.rltChapter2Tutor).setVisibility(View.VISIBLE);
                        findViewById(R.id.rltTutorWelcomeCareer).setVisibility(View.GONE);
                        findViewById(R.id.lytChapter1).setVisibility(View.GONE);
                        findViewById(R.id.lytChapter2).setVisibility(View.VISIBLE);
                    } else
                    {
                        chapter = 1;
                        findViewById(R.id.rltChapter2Tutor).setVisibility(View.GONE);
                        findViewById(R.id.rltTutorWelcomeCareer).setVisibility(View.VISIBLE);
                        findViewById(R.id.lytChapter2).setVisibility(View.GONE);
                        findViewById(R.id.lytChapter1).setVisibility(View.VISIBLE);
                    }
                    // Maps the level to a slot within its chapter: nextlevel 13 becomes 3.
                    if (nextLevel > 10)
                        nextLevel = nextLevel - 10;
                    for (int i = 0; i < 10; i++)
                    {
                        levelButtons[i] = findViewById(levelButtonIds[i]);
                        // Each response replaces the previous listener, since a view holds one
                        // click listener.
                        levelButtons[i].setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Starts at the chapter's base, then the loop below adds the
                                // matched slot.
                                Integer levelToShow = 0;
                                if(chapter == 1) levelToShow = 0;
                                else levelToShow = 10;
                                for (int i = 0; i < levelButtons.length; i++)
                                {
                                    if (levelButtonIds[i] == v.getId())
                                    {
                                        // Uses chapter at click time; in chapter 2 the third
                                        // button (index 2) gives level 13, so the panel shows
                                        // levelStrengths[12] "3750" and cost 4.
                                        if(chapter == 1)
                                         levelToShow = i + 1;
                                        else
                                            levelToShow = i + 11;
                                    }
                                }
                                selectedLevel = levelToShow + "";
                                TextView txtLvlDescription = findViewById(R.id.txtLvlDescription);
                                TextView txtWLevel = findViewById(R.id.txtWLevel);
                                TextView txtLvlSStr = findViewById(R.id.txtLvlSStr);
                                TextView txtLvlCosts = findViewById(R.id.txtLvlCosts);
                                txtLvlSStr.setText(levelStrengths[levelToShow - 1]);
                                txtWLevel.setText("Level " + levelToShow );
                                txtLvlDescription.setText(levelDescriptions[levelToShow - 1]);
                                txtLvlCosts.setText(levelEnergyCosts[levelToShow - 1] + "");
                                findViewById(R.id.rltLevelInfo).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Locks and dims all ten buttons; this runs after setOnClickListener because
                    // that call makes a view clickable, which would otherwise leave every slot
                    // open.
                    for (int i = 0; i < levelButtons.length; i++)
                    {
                        levelButtons[i].setClickable(false);
                        levelButtons[i].setBackgroundColor(Color.argb(20, 250, 250, 250));
                    }
                    // For values 2 to 10, the slots up to nextLevel unlock in blue and the current
                    // one turns orange; nextLevel 4 unlocks buttons 1 to 4 with button 4 orange.
                    if(nextLevel > 1 && nextLevel < levelButtons.length + 1)
                    {
                        for(int i = 0; i < nextLevel; i++)
                        {
                            levelButtons[i].setClickable(true);
                            levelButtons[i].setBackgroundColor(Color.argb(120, 89, 171, 227));
                        }
                        levelButtons[nextLevel - 1].setBackgroundColor(Color.argb(200, 255, 165, 0));
                    } else if(nextLevel > levelButtons.length)
                    {
                        // A value above 10 here means the server sent more than 20, so all ten
                        // slots unlock and none is marked current.
                        for(int i = 0; i < levelButtons.length; i++)
                        {
                            levelButtons[i].setClickable(true);
                            levelButtons[i].setBackgroundColor(Color.argb(120, 89, 171, 227));
                        }
                    } else
                    {
                        // Covers nextLevel 1 and below, as when nextlevel 11 is reduced to 1: only
                        // the first slot opens, marked as current.
                        levelButtons[0].setBackgroundColor(Color.argb(200, 255, 165, 0));
                        levelButtons[0].setClickable(true);
                    }
                } catch (JSONException e)
                {
                    // getString also throws here when a key such as "nextlevel" is absent from
                    // otherwise valid JSON.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            } else Toast.makeText(getApplicationContext(), "An error occured. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }
}
