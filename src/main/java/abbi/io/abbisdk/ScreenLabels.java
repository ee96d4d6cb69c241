/*
 * Mutable holder for three optional screen texts (a title, a subtitle and a footer), each null
 * until its setter runs; it does no parsing or checking of the values it holds.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

public class ScreenLabels {
    @Nullable
    private String title;
    @Nullable
    private String subtitle;
    @Nullable
    private String footer;

    @Nullable
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Nullable
    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Nullable
    public String getFooter() {
        return this.footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
