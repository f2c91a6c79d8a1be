/*
 * Starts the app under Robolectric and, once the empty start form shows, prints every text on
 * screen, one line per text value.
 */
package dev.alvin.smbexplorer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric hosts the app, launches MainActivity and prints the text that the screen shows.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val app = appRule()

    @Test
    fun start() {
        app.waitForText("New connection")
        // The unmerged tree keeps each text node separate, so merged rows do not print as one
        // line.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
    }
}
