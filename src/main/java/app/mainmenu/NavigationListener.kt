/*
 * Receiver that NavigationManager calls to open a pending novena or product.
 */
package app.mainmenu

interface NavigationListener {
    fun openNovena(novenaId: String)

    fun openProduct(productId: String)
}
