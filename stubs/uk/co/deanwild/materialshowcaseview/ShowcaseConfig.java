package uk.co.deanwild.materialshowcaseview;

/** Stand-in for MaterialShowcaseView's ShowcaseConfig (not served): settings a sequence gives each of its showcases. */
public class ShowcaseConfig {

    long delay;
    boolean renderOverNavigationBar;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        this.renderOverNavigationBar = renderOverNavigationBar;
    }
}
