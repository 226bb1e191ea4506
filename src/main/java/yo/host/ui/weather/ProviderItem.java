/*
 * Header row data: the title is fixed at construction, while the button starts hidden with null
 * text until the setters change them. The item id is always 3 and the tag is whatever the caller
 * passes.
 */
package yo.host.ui.weather;

/** A list header (item id 3), tagged "p" for providers or "s" for stations, with an optional button. */
public final class ProviderItem extends WeatherListItem {
    private final String title;
    private boolean buttonVisible;
    private String buttonText;

    public ProviderItem(String title, String tag) {
        super(3, tag);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public void setButtonVisible(boolean visible) {
        this.buttonVisible = visible;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String text) {
        this.buttonText = text;
    }
}
