package org.obbefen.dev.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ArenaRankingTournamentTest extends ServerTest {

    /** The text of one view of a list row. */
    private static String row(Activity activity, int list, int position, int id) {
        ListView listView = activity.findViewById(list);
        return text(listView.getAdapter().getView(position, null, listView), id);
    }

    private void register(String user, String score, String elo) throws Exception {
        api.register(user, "secret1", user + "@mail.example");
        api.players.get(user).profile.put("score", score).put("elo", elo);
    }

    /** Taps the rival's row, then Attack, and returns the log once the reply is shown. */
    private static String attack(ArenaActivity arena, String rival) {
        ListView rivals = arena.findViewById(R.id.listArenaRivals);
        int position = Arrays.asList(arena.usernames).indexOf(rival);
        rivals.performItemClick(rivals.getAdapter().getView(position, null, rivals), position, position);
        arena.findViewById(R.id.btnArenaAttack).performClick();
        waitFor(() -> arena.findViewById(R.id.btnArenaAttack).getVisibility() == View.VISIBLE);
        return text(arena, R.id.txtArenaLog);
    }

    @Test
    public void arenaAttackOnATappedRivalIsWon() throws Exception {
        loggedIn("gladiator");
        register("ares", "0", "1000");
        ArenaActivity arena = open(ArenaActivity.class, R.id.btnArena);
        waitFor(() -> arena.rivalAdapter != null);
        assertEquals("1.000", text(arena, R.id.txtARep));
        assertEquals("5/5", text(arena, R.id.txtAAttacks));
        assertEquals("2", text(arena, R.id.txtARank));
        assertEquals("ares", row(arena, R.id.listArenaRivals, 0, R.id.txtAUser));
        assertEquals(View.GONE, arena.findViewById(R.id.rltArenaAttack).getVisibility());
        assertFalse(arena.findViewById(R.id.btnArenaAttack).isShown());

        String log = attack(arena, "ares");
        assertEquals(View.VISIBLE, arena.findViewById(R.id.rltArenaAttack).getVisibility());
        assertEquals("ares", text(arena, R.id.txtAttUsername));
        assertTrue(log, log.endsWith("[ + ] Connected!\n[ + ] Success!\n[ + ] Reputation: 16"));
        assertEquals("1.016", text(arena, R.id.txtARep));
        assertEquals("4/5", text(arena, R.id.txtAAttacks));
        assertEquals("1", text(arena, R.id.txtARank));
        assertEquals("1", text(arena, R.id.txtWinCount));

        // the next load shows the rival's loss on its card
        ArenaActivity again = open(ArenaActivity.class, R.id.btnArena);
        waitFor(() -> again.rivalAdapter != null);
        ListView rivals = again.findViewById(R.id.listArenaRivals);
        rivals.performItemClick(rivals.getAdapter().getView(0, null, rivals), 0, 0);
        assertEquals("984", again.elos[0]);
        assertEquals("1", text(again, R.id.txtAttLoses));
        assertEquals("0", text(again, R.id.txtAttWins));
    }

    @Test
    public void arenaAttackLosesWaitsRunsOutAndFailsOnAGoneTarget() throws Exception {
        loggedIn("gladiator");
        register("titan", "500", "1000");
        for (int i = 1; i <= 5; i++) {
            register("rival" + i, "0", "1000");
        }
        ArenaActivity arena = open(ArenaActivity.class, R.id.btnArena);
        waitFor(() -> arena.rivalAdapter != null);

        String log = attack(arena, "titan");
        assertTrue(log, log.endsWith("[ + ] Connected!\n[ - ] Attack failed!\n[ - ] Reputation: -16"));
        assertEquals("1", text(arena, R.id.txtLoseCount));
        assertEquals("984", text(arena, R.id.txtARep));

        log = attack(arena, "titan");
        assertTrue(log, log.contains("[ - ] You already attacked this target.\n[ - ] Try again in "));
        assertTrue(log, log.endsWith("1h ") || log.matches("(?s).*59m \\d+s\\.$"));
        assertEquals("4/5", text(arena, R.id.txtAAttacks));

        for (int i = 1; i <= 4; i++) {
            assertTrue(attack(arena, "rival" + i).contains("[ + ] Success!"));
        }
        assertEquals("0/5", text(arena, R.id.txtAAttacks));
        log = attack(arena, "rival5");
        assertTrue(log, log.endsWith("[ - ] Not connected!\n[ - ] No attacks left, try again in 5 min."));

        api.players.remove("rival5");
        attack(arena, "rival5");
        assertEquals("An error occured.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, arena.findViewById(R.id.rltArenaAttack).getVisibility());
    }

    @Test
    public void arenaAttackThatFailsGivesTheButtonBack() throws Exception {
        loggedIn("gladiator");
        register("ares", "0", "1000");
        ArenaActivity arena = open(ArenaActivity.class, R.id.btnArena);
        waitFor(() -> arena.rivalAdapter != null);
        api.stop();
        attack(arena, "ares");
        assertEquals("An error occured.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, arena.findViewById(R.id.rltArenaAttack).getVisibility());
    }

    @Test
    public void rankingListsTheArenaThenTheHackersOfALeague() throws Exception {
        loggedIn("neo").profile.put("score", "1500");
        register("ace", "20000", "1300");
        register("bob", "5000", "900");
        RankingActivity ranking = open(RankingActivity.class, R.id.btnRanking);
        waitFor(() -> ranking.arenaAdapter != null);
        assertEquals("Top Arena Players (Gold)", text(ranking, R.id.txtWhatList));
        assertEquals(1, ranking.arenaAdapter.getCount());
        assertEquals("ace", row(ranking, R.id.list22, 0, R.id.txtAUser));
        assertEquals("21.300", row(ranking, R.id.list22, 0, R.id.txtAOverall));
        assertEquals("2 (Silver).", text(ranking, R.id.txtYourRank));
        assertEquals("1.500 / 1.000 / 2.500", text(ranking, R.id.txtYourScore));
        assertEquals(View.GONE, ranking.findViewById(R.id.lytsall).getVisibility());

        ranking.findViewById(R.id.chkHackers).performClick();
        ranking.findViewById(R.id.btnSilver).performClick();
        waitFor(() -> ranking.rankingAdapter != null);
        assertEquals("Top Hackers (Silver)", text(ranking, R.id.txtWhatList));
        assertEquals(2, ranking.rankingAdapter.getCount());
        assertEquals("bob", row(ranking, R.id.list22, 0, R.id.txtAUser));
        assertEquals("2.", row(ranking, R.id.list22, 1, R.id.txtARank));
        assertEquals("neo", row(ranking, R.id.list22, 1, R.id.txtAUser));
        assertEquals("3 (Silver).", text(ranking, R.id.txtYourRank));
        assertEquals(View.VISIBLE, ranking.findViewById(R.id.lytsall).getVisibility());
    }

    @Test
    public void rankingNamesBronzeAndUnrankedAndARefusedLogin() throws Exception {
        loggedIn("neo").profile.put("elo", "900");
        RankingActivity ranking = open(RankingActivity.class, R.id.btnRanking);
        waitFor(() -> ranking.arenaAdapter != null);
        ranking.findViewById(R.id.btnBronze).performClick();
        waitFor(() -> text(ranking, R.id.txtWhatList).equals("Top Arena Players (Bronze)"));
        assertEquals("1 (Bronze).", text(ranking, R.id.txtYourRank));
        assertEquals("neo", row(ranking, R.id.list22, 0, R.id.txtAUser));

        ranking.findViewById(R.id.chkHackers).performClick();
        ranking.findViewById(R.id.btnGold).performClick();
        waitFor(() -> ranking.rankingAdapter != null);
        assertEquals("- (Unranked).", text(ranking, R.id.txtYourRank));
        assertEquals(0, ranking.rankingAdapter.getCount());

        ranking.getSharedPreferences("loginData.xml", Context.MODE_PRIVATE).edit().putString("strPass", "wrong").commit();
        ranking.findViewById(R.id.btnGold).performClick();
        waitFor(() -> ranking.goldButton.isEnabled());
        assertTrue(ShadowToast.showedToast(ranking.getString(R.string.account_banned)));
    }

    @Test
    public void tournamentShowsTheRunningOneWithRankAndTimeLeft() throws Exception {
        loggedIn("neo").profile.put("score", "100");
        register("ace", "900", "1000");
        api.tournamentStart = System.currentTimeMillis() - 30 * 60 * 1000;
        TournamentActivity tournament = open(TournamentActivity.class, R.id.btnTournament);
        waitFor(() -> tournament.adapter != null);
        assertEquals("Active!", text(tournament, R.id.txtTStatus));
        assertEquals("2", text(tournament, R.id.txtTMrank));
        assertEquals("90 min", text(tournament, R.id.txtTTleft));
        assertEquals(View.GONE, tournament.findViewById(R.id.rltTournamentOff).getVisibility());
        assertEquals("ace", row(tournament, R.id.tournamentList, 0, R.id.txtTTitle));
        assertEquals("2.", row(tournament, R.id.tournamentList, 1, R.id.txtTInfo));
        assertEquals("neo", row(tournament, R.id.tournamentList, 1, R.id.txtTTitle));
    }

    @Test
    public void tournamentShowsTheNextDateWhenNoneRuns() throws Exception {
        loggedIn("neo");
        api.tournamentStart = System.currentTimeMillis() + 3 * 3600 * 1000;
        TournamentActivity tournament = open(TournamentActivity.class, R.id.btnTournament);
        waitFor(() -> tournament.adapter != null);
        assertEquals("Not active.", text(tournament, R.id.txtTStatus));
        assertEquals(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm 'UTC'").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(api.tournamentStart)), text(tournament, R.id.txtNextTournament));
        assertEquals(View.VISIBLE, tournament.findViewById(R.id.rltTournamentOff).getVisibility());
        assertEquals("", text(tournament, R.id.txtTMrank));
    }
}
