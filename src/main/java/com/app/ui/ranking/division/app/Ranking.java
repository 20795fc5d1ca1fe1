/*
 * One ranking list from the server: the classification it ranks.
 */
package com.app.ui.ranking.division.app;

public class Ranking {
    public Classification classification;

    public static class Classification {
        public String name;
    }
}
