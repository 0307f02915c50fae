package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * The "/infotest" search command's screen: every prompt card once, to check how each looks.
 */
class InfoTestScreen(launcher: LauncherActivity) : BaseScreen(launcher, 15) {

    override suspend fun updateHSIListAndScrollbarAsync() {
        // One card per PromptType value, with no item, so each new prompt type shows up here
        // without changes.
        updateHSIList(PromptType.values().map { PromptCard(launcher, null, it) })
    }
}
