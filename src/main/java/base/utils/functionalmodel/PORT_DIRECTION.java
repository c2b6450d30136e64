/*
 * Port direction: input, output or both. Port defaults to IN.
 */
package base.utils.functionalmodel;

public enum PORT_DIRECTION
{
	IN, OUT, BI;
}
