package unnamed;

public class Heading {

	private MenuItem event;
    private Menu source;

   public Heading(){
	   
   }
   
   public static double asin(double x){
		if (x < -1.0 || x > 1.0) { // arcsin is defined as y for -PI/2 <= y <= PI/2 and sin(y) = x
			return Double.NaN;
		}else if (x == -1){
			return -Math.PI / 2;
		}else if (x == 1) {
			return Math.PI / 2;
		}else if(x >= -1 && x <= 1){
			// Uses asin(x) = atan(x / sqrt(1 − x²)) on the open interval (−1, 1).
			return atan(x / Math.sqrt(1 - x * x));		  
		}else{
			return (x >= 0.0) ? Math.PI / 2 - atan(Math.sqrt(1 - x * x) / x) : -Math.PI / 2 - atan(Math.sqrt(1 - x * x) / x); 
		}
   }

	/**
	 * Returns the inverse tangident of the coefficient.
	 * 
	 * @param x
	 *            The coefficient number to use as angle.
	 * @return The inverse tangident of the coefficient.
	 */
	public static double atan(double x) {
		boolean neg = false;
		boolean lg = false;
		int offset = 0;
		// atan is odd, so the sign is applied again at the end.
		if (x < 0) {
			x = -x;
			neg = true;
		}
		if (x > 1) {
			// Uses atan(x) = π/2 − atan(1/x) so that x falls in [0, 1].
			x = 1 / x;
			lg = true;
		}
		// Each step applies atan(x) = π/6 + atan((x√3 − 1)/(x + √3)) until x ≤ π/12, and offset
		// counts the π/6 to add back.
		while (x > Math.PI/12) {
	           x = (x*Math.sqrt(3)-1) * (1 / (x + Math.sqrt(3)));
	           offset++;
	    }
			// Using   atan( x', -x^2 )
	    double y = 0;
        // Rational approximation valid only for the small x left by the reduction above.
        double c = x*x + 1.4087812;
        y += ((0.55913709)/c) + 0.60310579;
        y -= x*x*0.05160454;
        y *= x;        
        while (offset-- > 0)
           y += Math.PI/6;
        if (lg) y = Math.PI/2 - y;
        if (neg) y = -y;
        return y;
	}
	
	/**
	 * Creates a new heading with the given source menu and menu item.
	 * 
	 * @param source
	 *            The menu the item was chosen in.
	 * @param event
	 *            The chosen menu item.
	 */
	public Heading(Menu source, MenuItem event) {
		this.source = source;
		this.event = event;
	}
	
	/**
	 * Returns the source menu for this heading.
	 * 
	 * 
	 * @return source menu for this heading
	 * 
	 */
	public Menu getSource() {
		return this.source;
	}
	/**
	 * Returns the menu item for this heading.
	 * 
	 * 
	 * @return menu item for this heading
	 * 
	 */
	public MenuItem getEvent() {
		return this.event;
	}
}
