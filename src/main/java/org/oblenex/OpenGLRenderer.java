/*
 * Callbacks a renderer implements to initialise, configure and draw with OpenGL ES.
 */
package org.oblenex;

import javax.microedition.khronos.opengles.GL10;

public interface OpenGLRenderer
{
	public void initGL(GL10 gl);
	public void setupEnv(GL10 gl);
	public void draw(GL10 gl);
}
