package com.altetia.mycasterpro.model;

/**
 * One live chat message as ChatAdapter shows it: accent is the author, primary the text,
 * background the time, overlay the row colour ("#AARRGGBB") and text the avatar URL.
 */
public class ThemeColors {

    private String accent = "";
    private String primary = "";
    private String background;
    private String overlay = "#DDFFFFFF";
    private String text;

    public String getAccent() {
        return accent;
    }

    public void setAccent(String accent) {
        this.accent = accent;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getOverlay() {
        return overlay;
    }

    public void setOverlay(String overlay) {
        this.overlay = overlay;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
