// Stand-in for the outside simulation engine: styles of drawn lines.
package com.anylogic.engine.presentation;

/**
 * How a line is drawn.
 */
public enum LineStyle {
	/**
	 * This stub has only the solid style; AnyLogic's LineStyle also has dotted and dashed styles.
	 */
	LINE_STYLE_SOLID
}
