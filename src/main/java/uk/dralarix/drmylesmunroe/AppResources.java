package uk.dralarix.drmylesmunroe;

/** The styleable array the three ScrimInsets layouts read, under the name they use (res/values/attrs.xml). */
final class AppResources
{
    static final class Styleable
    {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
