/*
 * Mutable per-widget override holder that the host app fills through setters; it validates and
 * converts nothing. Every field but dynamicData starts null. WidgetTheme takes a non-null getter
 * value ahead of the backend's widget data and its own defaults, so calling a setter with null
 * restores that fallback. Values are passed on as given: colours as ARGB ints, and sizes without
 * the dp conversion that WidgetTheme applies to its own defaults.
 */
package app.theme;

import android.content.res.TypedArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.model.BrowserType;
import app.model.ChangeScope;
import app.model.ControlsLayout;
import app.model.CyteZoDynamicData;
import app.model.MuteState;
import app.model.RestartPolicy;
import app.model.StoryAdjustment;

/**
 * What the host app set on one stories widget. A null value means "not set": the widget then
 * uses the backend's style or its default.
 */
public class ThemeSettings {
    /**
     * Written by setGridBehaviour and read by getStoryAdjustment; the setter's name differs from
     * the field's.
     */
    private StoryAdjustment storyAdjustment;
    /**
     * Written by setWidgetScrollNavigationOptions and read by getControlsLayout.
     */
    private ControlsLayout controlsLayout;
    private BrowserType urlPresentationBehaviour;
    private ChangeScope behaviour;
    private MuteState defaultState;
    /**
     * Boxed so that null, meaning not set, stays distinct from an explicit false.
     */
    private Boolean autoplay;
    private RestartPolicy playbackOptions;
    /**
     * Final and never null. There is no setter, so callers add entries to the list getDynamicData
     * returns, which is this same list rather than a copy.
     */
    private final List<CyteZoDynamicData> dynamicData = new ArrayList<>();
    private Boolean displayFlag;

    private Integer storyFeaturedBorderColor;
    private Integer storyFeaturedBorderWidth;
    private Integer storyFeaturedTextColor;
    private Integer storyFeaturedBackgroundColor;
    private Integer storyImageBorderColor;
    private Integer storyImageBorderSize;
    private Integer storyTextSize;
    private Integer storyTextColor;
    private String storyTextFont;
    private TextAlignment storyTextAlignment;
    private Integer storyTitleHorizontalPadding;

    private Integer widgetBackgroundColor;
    private Integer widgetBorderColor;
    private Float widgetBorderRadius;
    private Integer widgetBorderWidth;
    private Integer widgetHorizontalSpacing;
    private Integer widgetVerticalSpacing;
    /**
     * Holds a strong reference to the host's View for as long as this object lives. WidgetTheme
     * hands it out as customProgressBar.
     */
    private View progressBarView;
    private Integer widgetTitleBorderColor;
    private Integer widgetTitleBorderWidth;
    private String widgetTitleText;
    private Integer widgetTitleColor;
    private Integer widgetTitleSize;
    private TextAlignment widgetTitleAlignment;
    private String widgetTitleFont;

    /**
     * The StoriesView styleable declares no attributes, so nothing is read from the array.
     */
    public ThemeSettings(TypedArray typedArray) {
    }

    public StoryAdjustment getStoryAdjustment() { return storyAdjustment; }
    public void setGridBehaviour(StoryAdjustment value) { storyAdjustment = value; }

    public ControlsLayout getControlsLayout() { return controlsLayout; }
    public void setWidgetScrollNavigationOptions(ControlsLayout value) { controlsLayout = value; }

    public BrowserType getUrlPresentationBehaviour() { return urlPresentationBehaviour; }
    public void setUrlPresentationBehaviour(BrowserType value) { urlPresentationBehaviour = value; }

    public ChangeScope getBehaviour() { return behaviour; }
    public void setBehaviour(ChangeScope value) { behaviour = value; }

    public MuteState getDefaultState() { return defaultState; }
    public void setDefaultState(MuteState value) { defaultState = value; }

    public Boolean getAutoplay() { return autoplay; }
    public void setAutoplay(Boolean value) { autoplay = value; }

    public RestartPolicy getPlaybackOptions() { return playbackOptions; }
    public void setPlaybackOptions(RestartPolicy value) { playbackOptions = value; }

    public List<CyteZoDynamicData> getDynamicData() { return dynamicData; }

    public void setDisplayFlag(Boolean value) { displayFlag = value; }

    public Integer getStoryFeaturedBorderColor() { return storyFeaturedBorderColor; }
    public void setStoryFeaturedBorderColor(Integer value) { storyFeaturedBorderColor = value; }
    public Integer getStoryFeaturedBorderWidth() { return storyFeaturedBorderWidth; }
    public void setStoryFeaturedBorderWidth(Integer value) { storyFeaturedBorderWidth = value; }
    public Integer getStoryFeaturedTextColor() { return storyFeaturedTextColor; }
    public void setStoryFeaturedTextColor(Integer value) { storyFeaturedTextColor = value; }
    public Integer getStoryFeaturedBackgroundColor() { return storyFeaturedBackgroundColor; }
    public void setStoryFeaturedBackgroundColor(Integer value) { storyFeaturedBackgroundColor = value; }

    /**
     * WidgetTheme.storyBorderColor falls back to ACCENT_COLOR when this is null.
     */
    public Integer getStoryImageBorderColor() { return storyImageBorderColor; }
    public void setStoryImageBorderColor(Integer value) { storyImageBorderColor = value; }
    /**
     * Read as storyBorderSize and used as given. Unset, it becomes 3 dp converted to pixels: at
     * density 2.625 that is 7.875, rounded to 8 px.
     */
    public Integer getStoryImageBorderSize() { return storyImageBorderSize; }
    public void setStoryImageBorderSize(Integer value) { storyImageBorderSize = value; }

    /**
     * WidgetTheme reads the story text size and colour with fallbacks 12 and TEXT_COLOR.
     */
    public Integer getStoryTextSize() { return storyTextSize; }
    public void setStoryTextSize(Integer value) { storyTextSize = value; }
    public Integer getStoryTextColor() { return storyTextColor; }
    public void setStoryTextColor(Integer value) { storyTextColor = value; }
    public String getStoryTextFont() { return storyTextFont; }
    public void setStoryTextFont(String value) { storyTextFont = value; }
    public TextAlignment getStoryTextAlignment() { return storyTextAlignment; }
    public void setStoryTextAlignment(TextAlignment value) { storyTextAlignment = value; }
    public Integer getStoryTitleHorizontalPadding() { return storyTitleHorizontalPadding; }
    public void setStoryTitleHorizontalPadding(Integer value) { storyTitleHorizontalPadding = value; }

    /**
     * Beats the backend's backgroundColor string; WidgetTheme parses that string only when this is
     * null.
     */
    public Integer getWidgetBackgroundColor() { return widgetBackgroundColor; }
    public void setWidgetBackgroundColor(Integer value) { widgetBackgroundColor = value; }
    /**
     * WidgetTheme falls back to Color.LTGRAY for the border colour and to 0, meaning no border,
     * for its width.
     */
    public Integer getWidgetBorderColor() { return widgetBorderColor; }
    public void setWidgetBorderColor(Integer value) { widgetBorderColor = value; }
    /**
     * Read as cornerRadius in pixels exactly as given. Unset, it is 12 dp rounded to pixels, for
     * example 24.0 at density 2.0.
     */
    public Float getWidgetBorderRadius() { return widgetBorderRadius; }
    public void setWidgetBorderRadius(Float value) { widgetBorderRadius = value; }
    public Integer getWidgetBorderWidth() { return widgetBorderWidth; }
    public void setWidgetBorderWidth(Integer value) { widgetBorderWidth = value; }
    /**
     * Read as horizontalPadding and verticalPadding despite the spacing names. Each defaults to 8
     * dp, which is 16 px at density 2.0, while a set value of 8 stays 8 px.
     */
    public Integer getWidgetHorizontalSpacing() { return widgetHorizontalSpacing; }
    public void setWidgetHorizontalSpacing(Integer value) { widgetHorizontalSpacing = value; }
    public Integer getWidgetVerticalSpacing() { return widgetVerticalSpacing; }
    public void setWidgetVerticalSpacing(Integer value) { widgetVerticalSpacing = value; }

    public View getProgressBarView() { return progressBarView; }
    public void setProgressBarView(View value) { progressBarView = value; }

    /**
     * These become headerBorderColor and headerBorderHeight, with fallbacks Color.LTGRAY and 0.
     */
    public Integer getWidgetTitleBorderColor() { return widgetTitleBorderColor; }
    public void setWidgetTitleBorderColor(Integer value) { widgetTitleBorderColor = value; }
    public Integer getWidgetTitleBorderWidth() { return widgetTitleBorderWidth; }
    public void setWidgetTitleBorderWidth(Integer value) { widgetTitleBorderWidth = value; }
    /**
     * A non-null title text replaces the backend's widgetTitle. It also makes showTitle true even
     * when the backend's showTitle is false.
     */
    public String getWidgetTitleText() { return widgetTitleText; }
    public void setWidgetTitleText(String value) { widgetTitleText = value; }
    /**
     * Title colour falls back to TEXT_COLOR and title size to 18 sp.
     */
    public Integer getWidgetTitleColor() { return widgetTitleColor; }
    public void setWidgetTitleColor(Integer value) { widgetTitleColor = value; }
    public Integer getWidgetTitleSize() { return widgetTitleSize; }
    public void setWidgetTitleSize(Integer value) { widgetTitleSize = value; }
    /**
     * Alignment falls back to LEFT. The font has no fallback, so null leaves titleFontFamily null.
     */
    public TextAlignment getWidgetTitleAlignment() { return widgetTitleAlignment; }
    public void setWidgetTitleAlignment(TextAlignment value) { widgetTitleAlignment = value; }
    public String getWidgetTitleFont() { return widgetTitleFont; }
    public void setWidgetTitleFont(String value) { widgetTitleFont = value; }
}
