/*
 * Declares no queries; the database hands out StoryStateDaoImpl for it.
 */
package app.story.db

abstract class StoryStateDao
