/*
 * Reports a tap on an image by its int position only; no view or item is passed.
 */
package unnamed;

public interface OnImageClickListener {

    void onImageClick(int position);
}
