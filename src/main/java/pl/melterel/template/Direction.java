package pl.melterel.template;

/**
 * Direction of the last page move. PageSlideView indexes taskIndex by the ordinal.
 */
public enum Direction {
	dirForward,
	dirBackward
}
