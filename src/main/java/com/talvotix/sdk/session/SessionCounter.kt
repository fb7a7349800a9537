package com.talvotix.sdk.session

import com.talvotix.sdk.core.GeneralStorage
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Counts sessions: a new one on start() and on each return to the foreground after it. The number
 * is persisted.
 */
class SessionCounter(private val generalStorage: GeneralStorage) {

    private val sessionChangedSubject = PublishSubject.create<Int>()
    /**
     * started makes start() run once, so the foreground action is registered only once.
     */
    private var started = false
    private var inBackground = false

    fun start() {
        if (started) return
        started = true
        newSession()
        // Only a move to the background arms a new session. The first foreground after start()
        // therefore does not count twice.
        SessionStateOwner.onBackground { inBackground = true }
        // First of the foreground actions, so that the others already see the new session.
        SessionStateOwner.foregroundActions.add(0) {
            if (inBackground) {
                inBackground = false
                newSession()
            }
        }
    }

    fun getGlobalCounter(): Int = generalStorage.sessionNumber

    fun observeSessionChanged(): Observable<Int> = sessionChangedSubject

    private fun newSession() {
        // For example, a stored 4 becomes 5, which is stored before observers are told.
        val number = generalStorage.sessionNumber + 1
        generalStorage.sessionNumber = number
        sessionChangedSubject.onNext(number)
    }
}
