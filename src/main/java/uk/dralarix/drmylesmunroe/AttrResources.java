package uk.dralarix.drmylesmunroe;

/** The styleable array AspectRatioImageView reads, under the name it uses (res/values/attrs.xml). */
final class AttrResources
{
    static final class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
