public class Window
{
	static float scaleX = 1.0f;
	static float scaleY = 1.0f;
	static int baseScreenHeight = 360;
	static int baseScreenWidth = 640;
	static int screenHeight = baseScreenHeight;
	static int screenWidth = baseScreenWidth;
	static boolean fullScreen = false;
	
	public static void updateScale(int scale)
	{
		switch(scale)
		{
			case 1:
				screenHeight = baseScreenHeight;
				screenWidth = baseScreenWidth;
				break;
			case 2:
				screenHeight = 2 * baseScreenHeight;
				screenWidth = 2 * baseScreenWidth;
				break;
			case 3:
				screenHeight = 3 * baseScreenHeight;
				screenWidth = 3 * baseScreenWidth;
				break;
		}
		
		// Other scale values keep the previous size, which the two-argument method may have set
		// to a size that is no whole multiple, so the cast keeps its fraction.
		Window.scaleX = (float) screenWidth / baseScreenWidth;
		Window.scaleY = (float) screenHeight / baseScreenHeight;
	}

	public static void updateScale(int width, int height)
	{
		Window.screenHeight = height;
		Window.screenWidth = width;
		
		// The cast keeps fractions, e.g. 1000/640 = 1.5625 instead of 1.
		Window.scaleX = (float) screenWidth / baseScreenWidth;
		Window.scaleY = (float) screenHeight / baseScreenHeight;
	}
}
