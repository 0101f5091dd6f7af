/*
 * Builds each row of a botnet list from ten parallel string arrays read at the row's position. A
 * row shows a host's name, strength and component levels, and a star rating drawn by revealing up
 * to five star views. It also shows either an upgrade panel with the upgrade's name and a
 * countdown, or the idle panel. The row count comes from hostnames, so every other array must be
 * at least as long. Only strength is reformatted, with dots as thousands separators.
 */
package org.obbefen.dev.obbefen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

public class BotnetListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    /**
     * Parallel arrays in which index i of each describes the same host; timesLeft holds whole
     * seconds, running uses "1" for an active upgrade, and stars holds "1" to "5".
     */
    private final String[] hostnames,strengths,fws,avs,malwares,smashes,running,upgradeTypes,timesLeft,stars;



    public BotnetListAdapter(Activity activity, String[] hostnames, String[] strengths, String[] fws, String[] avs, String[] malwares, String[] smashes, String[] running, String[] upgradeTypes, String[] timesLeft, String[] stars) {
        super(activity, R.layout.botnetlist, hostnames);
        this.activity = activity;
        this.hostnames = hostnames;
        this.strengths = strengths;
        this.fws = fws;
        this.avs = avs;
        this.malwares = malwares;
        this.smashes = smashes;
        this.running = running;
        this.upgradeTypes = upgradeTypes;
        this.timesLeft = timesLeft;
        this.stars = stars;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.botnetlist, null, true);
        TextView txtHostname,txtStrength,txtFW,txtAV,txtSmash,txtMalware,txtRunning,txtTimeLeft;


        txtHostname = rowView.findViewById(R.id.txtBnetHostname);
        txtAV = rowView.findViewById(R.id.txtBnetAV);
        txtFW = rowView.findViewById(R.id.txtBnetFW);
        txtStrength = rowView.findViewById(R.id.txtBnetStrength);
        txtSmash = rowView.findViewById(R.id.txtBnetSmash);
        txtMalware = rowView.findViewById(R.id.txtBnetMalware);
        txtRunning = rowView.findViewById(R.id.txtWhatRuns);
        txtTimeLeft = rowView.findViewById(R.id.txtBTimeLeft);


        //stars

        if (stars[position].equals("1")) {
            // Each star count reveals exactly that many star views in order; any value other than
            // "1" to "5" reveals none here.
            rowView.findViewById(R.id.star1).setVisibility(View.VISIBLE);
        }

        if (stars[position].equals("2")) {
            rowView.findViewById(R.id.star1).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star2).setVisibility(View.VISIBLE);
        }

        if (stars[position].equals("3")) {
            rowView.findViewById(R.id.star1).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star2).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star3).setVisibility(View.VISIBLE);
        }

        if (stars[position].equals("4")) {
            rowView.findViewById(R.id.star1).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star2).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star3).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star4).setVisibility(View.VISIBLE);
        }

        if (stars[position].equals("5")) {
            rowView.findViewById(R.id.star1).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star2).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star3).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star4).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.star5).setVisibility(View.VISIBLE);
        }

        // running code


        if (running[position].equals("1")) {
            // Only "1" counts as running, and the two panels are toggled in both branches so
            // exactly one of them is visible.
            rowView.findViewById(R.id.lytRun).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.lytNoRun).setVisibility(View.GONE);
            // Upgrade codes map to display names; an unknown code leaves this empty, and the text
            // becomes "Upgrading ..".
            String upgradetype = "";
            if (upgradeTypes[position].equals("fw")) {
                upgradetype = "Firewall";
            }
            if (upgradeTypes[position].equals("av")) {
                upgradetype = "Antivirus";
            }
            if (upgradeTypes[position].equals("smash")) {
                upgradetype = "Remote Smash";
            }
            if (upgradeTypes[position].equals("mwk")) {
                upgradetype = "Malware Kit";
            }

            Integer timeLeft = Integer.parseInt(timesLeft[position]);
            // Splits whole seconds into minutes and seconds: 125 gives seconds 5 and minutes 2,
            // shown as "2m, 5s", while 45 gives minutes 0 and shows just "45s"; a non-numeric
            // entry throws NumberFormatException.
            int seconds = timeLeft % 60;
            int minutes = (timeLeft-seconds) / 60;

            if (minutes > 0) {
                txtRunning.setText("Upgrading "+upgradetype+"..");
                txtTimeLeft.setText(minutes+"m, "+seconds+"s");
            }
            else {
                txtRunning.setText("Upgrading "+upgradetype+"..");
                txtTimeLeft.setText(seconds+"s");
            }

        }
        else {
            // nic neběží
            rowView.findViewById(R.id.lytRun).setVisibility(View.GONE);
            rowView.findViewById(R.id.lytNoRun).setVisibility(View.VISIBLE);

        }



        txtHostname.setText(hostnames[position]);
        txtAV.setText(avs[position]);
        txtFW.setText(fws[position]);
        // Strength is the only field grouped with dots; the other levels are shown exactly as
        // received.
        txtStrength.setText(formatNumber(strengths[position]));
        txtSmash.setText(smashes[position]);
        txtMalware.setText(malwares[position]);


        return rowView;
    }


    public  String formatNumber(String num) {
        Long number = Long.parseLong(num);
        return String.format(Locale.US, "%,d", number).replace(",",".");
    }
}
