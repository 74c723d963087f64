/*
 * Declares StoryItem, a class with no constructor parameters, properties or methods.
 */
package app.feed

class StoryItem
