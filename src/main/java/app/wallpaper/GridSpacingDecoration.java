/*
 * Sets the gap around each grid item so that columns share the horizontal spacing and rows are
 * separated by it. In edge mode the outer columns get an extra 3 dp and the first row gets an
 * extra topDp dp above it.
 */
package app.wallpaper;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

   private int spanCount;
   private int spacing;
   private boolean includeEdge;
   Activity activity;
   int topDp;
   
   public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge, Activity activity, int topDp) {
      this.spanCount = spanCount;
      this.spacing = spacing;
      this.includeEdge = includeEdge;
      this.activity=activity;
      this.topDp=topDp;
   }
   
   /**
    * Converts dp to pixels with the screen density, rounding by adding 0.5 before the cast
    * truncates: 3 dp at density 2.0 gives 6.5, so 6 px.
    */
   int dpToPx(float dp) { 
      return (int)(dp*activity.getResources().getDisplayMetrics().density+0.5f);
   }
    
   @Override
   public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view); 
      int column = position % spanCount; 
  
      if (includeEdge) {
         // Example with spanCount 3 and spacing 30: column 0 gets left 30 plus 3 dp and right 10,
         // column 1 gets 20 and 20, and column 2 gets left 10 and right 30 plus 3 dp.
         outRect.left = column==0?spacing - column * spacing / spanCount + dpToPx(3):spacing - column * spacing / spanCount;               
        
         outRect.right = column==2?(column + 1) * spacing / spanCount + dpToPx(3):(column + 1) * spacing / spanCount;
         
         if (position < spanCount) {
            outRect.top = spacing + dpToPx(topDp);
          }
          outRect.bottom = spacing;
      } else {
         outRect.left = column * spacing / spanCount;
         outRect.right = spacing - (column + 1) * spacing / spanCount;
          // Without edges the first row gets no top gap, so space appears only between rows.
          if (position >= spanCount) {
            outRect.top = spacing;
          }
      }
   }
}
