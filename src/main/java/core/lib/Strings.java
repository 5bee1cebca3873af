package core.lib;

/**
 * Base for the apps' classes of string constants.
 */
public class Strings
{
}
