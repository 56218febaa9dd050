/*
 * Hosts a screen of peripheral test tiles, where each tile opens a dialog-style test for one
 * device. onCreate inflates the layout and sets up the toolbar, then labels the tiles and gives
 * each clickable tile its own listener. A click first shows a fresh BatchSettingFragment. Only if
 * that is dismissed without being cancelled does the listener's runTest show the matching test
 * fragment in a new transaction. Views are found through an id-keyed cache, and the tiles and test
 * fragments are built lazily once per activity instance, so every property access must come after
 * setContentView.
 */
package me.raid.hardwarediagnose.peripheral

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import me.raid.hardwarediagnose.peripheral.cardreader.CardReaderFragment
import me.raid.hardwarediagnose.peripheral.cashdrawer.CashDrawerFragment
import me.raid.hardwarediagnose.peripheral.customerdisplay.CustomerDisplayFragment
import me.raid.hardwarediagnose.peripheral.keyboard.KeyboardTestFragment
import me.raid.hardwarediagnose.peripheral.scale.ScaleDiagnoseFragment
import me.raid.hardwarediagnose.peripheral.scaledisplay.ScaleDisplayFragment
import me.raid.hardwarediagnose.peripheral.scanner.ScannerFragment
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.widget.IconWithLabelLayout

class PeripheralTestActivity : AppCompatActivity() {

  private val tag = javaClass.simpleName

  /**
   * Each layout is looked up on first access, which must come after setContentView in onCreate.
   * Accessed any earlier, findViewById would find no view. The same applies to the other lazily
   * built layouts below.
   */
  val layoutScanner : IconWithLabelLayout by lazy { IconWithLabelLayout(findViewCached(R.id.layout_scanner)) }
  val layoutPrinter : IconWithLabelLayout by lazy { IconWithLabelLayout(findViewCached(R.id.layout_printer)) }
  val layoutCardReader : IconWithLabelLayout by lazy { IconWithLabelLayout(findViewCached(R.id.layout_card_reader)) }
  val layoutScale : IconWithLabelLayout by lazy { IconWithLabelLayout(findViewCached(R.id.layout_scale)) }
  val layoutKeyboard : IconWithLabelLayout by lazy { IconWithLabelLayout(findViewCached(R.id.layout_keyboard)) }
  val layoutScaleDisplay : IconWithLabelLayout by lazy { IconWithLabelLayout(findViewCached(R.id.layout_scale_display)) }
  val layoutCustomerDisplay : IconWithLabelLayout by lazy { IconWithLabelLayout(findViewCached(R.id.layout_customer_display)) }
  val layoutCashDrawer : IconWithLabelLayout by lazy { IconWithLabelLayout(findViewCached(R.id.layout_cash_drawer)) }

  /**
   * Each test fragment is built on its first run and then kept, so later clicks on the same tile
   * show this same instance again.
   */
  val scannerFragment : ScannerFragment by lazy { ScannerFragment.create() }
  val cardReaderFragment : CardReaderFragment by lazy { CardReaderFragment.newInstance() }
  val scaleDiagnoseFragment : ScaleDiagnoseFragment by lazy { ScaleDiagnoseFragment.create() }
  val keyboardFragment : KeyboardTestFragment by lazy { KeyboardTestFragment.create() }
  val cashDrawerFragment : CashDrawerFragment by lazy { CashDrawerFragment.create() }
  val customerDisplayFragment : CustomerDisplayFragment by lazy { CustomerDisplayFragment.create() }
  val scaleDisplayFragment : ScaleDisplayFragment by lazy { ScaleDisplayFragment.create() }

  /**
   * Maps view ids to found views; stays null until findViewCached first runs.
   */
  private var viewCache: HashMap<Int, View?>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_peripheral_test)
    // The layout must hold a Toolbar under this id, because the cast is non-null and throws if the
    // lookup returns null.
    setSupportActionBar(findViewCached(R.id.bar) as Toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)

    // Labels go first, and this is where the lazy tile properties are first read and resolved
    // against the freshly set content view.
    initLayoutLabels()
    // If a tile has no containerView, the safe call skips it and that tile stays unclickable.
    layoutScanner.containerView?.setOnClickListener(ScannerButtonListener())
    layoutCardReader.containerView?.setOnClickListener(CardReaderButtonListener())
    layoutScale.containerView?.setOnClickListener(ScaleButtonListener())
    layoutKeyboard.containerView?.setOnClickListener(KeyboardButtonListener())
    layoutCashDrawer.containerView?.setOnClickListener(CashDrawerButtonListener())
    layoutCustomerDisplay.containerView?.setOnClickListener(CustomerDisplayButtonListener())
    layoutScaleDisplay.containerView?.setOnClickListener(ScaleDisplayButtonListener())
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // The home button enabled above acts like back, and returning true marks the item as handled.
    return if(item?.itemId == android.R.id.home){
      onBackPressed()
      true
    }else {
      super.onOptionsItemSelected(item)
    }
  }

  /**
   * All eight tiles get the same launcher icon and differ only by label string.
   */
  private fun initLayoutLabels() {
    layoutScanner.let {
      it.setLabel(getString(R.string.scanner_gun))
      it.setIcon(resources.getDrawable(R.mipmap.ic_launcher))
    }
    layoutPrinter.let {
      it.setLabel(getString(R.string.printer))
      it.setIcon(resources.getDrawable(R.mipmap.ic_launcher))
    }
    layoutCardReader.let {
      it.setLabel(getString(R.string.card_reader))
      it.setIcon(resources.getDrawable(R.mipmap.ic_launcher))
    }
    layoutCashDrawer.let {
      it.setLabel(getString(R.string.cash_drawer))
      it.setIcon(resources.getDrawable(R.mipmap.ic_launcher))
    }
    layoutCustomerDisplay.let {
      it.setLabel(getString(R.string.custom_display))
      it.setIcon(resources.getDrawable(R.mipmap.ic_launcher))
    }
    layoutKeyboard.let {
      it.setLabel(getString(R.string.keyboard))
      it.setIcon(resources.getDrawable(R.mipmap.ic_launcher))
    }
    layoutScaleDisplay.let {
      it.setLabel(getString(R.string.scale_display))
      it.setIcon(resources.getDrawable(R.mipmap.ic_launcher))
    }
    layoutScale.let {
      it.setLabel(getString(R.string.scale))
      it.setIcon(resources.getDrawable(R.mipmap.ic_launcher))
    }
  }

  /**
   * On a miss, the map lookup returns null, so the elvis branch calls findViewById and stores the
   * result. For example, the first call for R.id.bar stores the toolbar and the second returns it
   * from the map. A null lookup result is stored too, but it reads back as null, so the search
   * simply repeats next time.
   */
  fun findViewCached(id: Int): View? {
    if(viewCache == null){
      viewCache = hashMapOf()
    }
    return viewCache?.get(id) ?: findViewById<View>(id).apply { viewCache?.put(id, this) }
  }

  // Shows the pre-test dialog first and only runs the test if that dialog was not cancelled
  abstract inner class BaseTestClickListener : View.OnClickListener{
    override fun onClick(view: View?) {
      // The transaction is only prepared here and then passed to show together with a tag.
      with(supportFragmentManager.beginTransaction()){
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // The settings dialog is created anew on every click, unlike the reused test fragments.
        val f = BatchSettingFragment.newInstance()
        // This runs when the dialog is dismissed. A cancelled dialog still reaches
        // it, which is why isCancelled is checked before starting the test.
        f.setOnDismissListener {
          if (!f.getCancelled()){
            // The clicked view is passed through unchanged to the subclass.
            runTest(view)
          }
        }
        f.show(this, "PeripheralBeforeTestFragment")
      }
    }

    /**
     * Implementations show their test fragment and are reached only through onClick's dismiss
     * check.
     */
    abstract fun runTest(view: View?)
  }

  /**
   * Each listener below follows this pattern: fade transition, then show its lazily built fragment
   * under a fixed tag.
   */
  inner class ScannerButtonListener : BaseTestClickListener() {
    override fun runTest(view: View?) {
      with(supportFragmentManager.beginTransaction()){
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        scannerFragment.show(this, "ScannerFragment")
      }
    }
  }

  inner class CardReaderButtonListener : BaseTestClickListener() {
    override fun runTest(view: View?) {
      with(supportFragmentManager.beginTransaction()){
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // This tag comes from CardReaderFragment.getLogTag instead of a literal string like the
        // others.
        cardReaderFragment.show(this, CardReaderFragment.getLogTag())
      }
    }
  }

  inner class ScaleButtonListener : BaseTestClickListener() {
    override fun runTest(view: View?) {
      with(supportFragmentManager.beginTransaction()){
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        scaleDiagnoseFragment.show(this, "ScaleDiagnoseFragment")
      }
    }
  }

  inner class KeyboardButtonListener : BaseTestClickListener() {
    override fun runTest(view: View?) {
      with(supportFragmentManager.beginTransaction()){
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        keyboardFragment.show(this, "KeyboardFragment")
      }
    }
  }

  inner class CashDrawerButtonListener : BaseTestClickListener() {
    override fun runTest(view: View?) {
      with(supportFragmentManager.beginTransaction()){
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        cashDrawerFragment.show(this, "CashDrawerFragment")
      }
    }
  }

  inner class CustomerDisplayButtonListener : BaseTestClickListener() {
    override fun runTest(view: View?) {
      with(supportFragmentManager.beginTransaction()){
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        customerDisplayFragment.show(this, "CustomerDisplayFragment")
      }
    }
  }

  inner class ScaleDisplayButtonListener : BaseTestClickListener() {
    override fun runTest(view: View?) {
      with(supportFragmentManager.beginTransaction()){
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // Reading scaleDisplayFragment here builds it on the first run, since the property is
        // lazy.
        scaleDisplayFragment.show(this, "ScaleDisplayFragment")
      }
    }
  }

}
