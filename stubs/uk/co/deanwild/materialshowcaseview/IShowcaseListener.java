package uk.co.deanwild.materialshowcaseview;

/** Stand-in for MaterialShowcaseView's listener (uk.co.deanwild:materialshowcaseview, not served). */
public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
