/*
 * Builds Storefront mutation queries that update, create or delete a customer address or set the
 * default one, and returns each query to the caller. Each public method turns its shop context
 * into a directive list with ShopContextHelper.buildContextInputs and passes it to Storefront.a.
 * Inside that lambda, a private build step calls one mutation field with the token and ids. Then a
 * chain of private select functions fills the payload sub-queries: address queries go to
 * ProductQueries.addMailingAddressFields, and error queries get f() then g().
 */
package app.storefront

import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

/** Wrappers for customer address mutations. */
class CustomerAddressMutations {
    companion object {
        /**
         * Only selectSetDefaultPayload calls this. It makes the same f() then g() calls as the
         * other three error selectors, split over two statements.
         */
        private fun selectSetDefaultErrors(errors: Storefront.CustomerUserErrorQuery) {
            val first = errors.f()
            first.g()
        }

        // Mutation wrapper
        fun updateAddressByIdMutation(
            customerAccessToken: String, addressId: ID, firstName: String?, lastName: String?,
            company: String?, address1: String?, address2: String?, city: String?,
            country: String?, province: String?, zip: String?, phone: String?,
            shopContext: Map<String, Any?>?
        ): Storefront.MutationQuery {
            // Each nullable argument goes unchanged to its own setter in the order city, country,
            // zip, province, address1, firstName, lastName, company, address2, phone.
            // addAddressMutation repeats this chain, so a field change has to be made in both.
            val input = Storefront.MailingAddressInput()
                .b(city).c(country).d(zip).e(province)
                .f(address1).g(firstName).h(lastName).i(company)
                .j(address2).k(phone)
            // A null shopContext gives an empty directive list, so the mutation is built with no
            // context directive.
            return Storefront.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildAddressUpdate(customerAccessToken, addressId, input, mut)
            }
        }

        private fun buildAddressUpdate(token: String, addressesId: ID, input: Storefront.MailingAddressInput, mut: Storefront.MutationQuery) {
            // k takes the token, then the address id, then the input; results go through the
            // select functions below.
            mut.k(token, addressesId, input) { result ->
                selectUpdatePayload(result)
            }
        }

        /**
         * The address branch and the error branch are chained on the same payload query, so both
         * sets of fields are selected together.
         */
        private fun selectUpdatePayload(result: Storefront.CustomerAddressUpdatePayloadQuery) {
            result.e { address -> selectUpdatedAddress(address) }.f { errors -> selectUpdateErrors(errors) }
        }

        private fun selectUpdatedAddress(address: Storefront.MailingAddressQuery) {
            // Both the by-id and token-only paths send a returned address to
            // ProductQueries.addMailingAddressFields.
            ProductQueries.addMailingAddressFields(address)
        }

        /**
         * These are the same two calls as the other error selectors; keep them in step if the
         * error fields change.
         */
        private fun selectUpdateErrors(errors: Storefront.CustomerUserErrorQuery) {
            errors.f().g()
        }

        // Mutation wrapper
        fun addAddressMutation(
            customerAccessToken: String, firstName: String?, lastName: String?,
            company: String?, address1: String?, address2: String?, city: String?,
            country: String?, province: String?, zip: String?, phone: String?,
            shopContext: Map<String, Any?>?
        ): Storefront.MutationQuery {
            // This is the same input chain as in updateAddressByIdMutation, but only the token and
            // input reach the build step; no address id is passed.
            val input = Storefront.MailingAddressInput()
                .b(city).c(country).d(zip).e(province)
                .f(address1).g(firstName).h(lastName).i(company)
                .j(address2).k(phone)
            return Storefront.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildAddressCreate(customerAccessToken, input, mut)
            }
        }

        private fun buildAddressCreate(token: String, input: Storefront.MailingAddressInput, mut: Storefront.MutationQuery) {
            // i takes the token and the input only, and its result lambda receives a
            // CustomerAddressCreatePayloadQuery.
            mut.i(token, input) { result -> selectCreatePayload(result) }
        }

        private fun selectCreatePayload(result: Storefront.CustomerAddressCreatePayloadQuery) {
            result.e { address -> selectCreatedAddress(address) }.f { errors -> selectCreateErrors(errors) }
        }

        private fun selectCreatedAddress(address: Storefront.MailingAddressQuery) {
            ProductQueries.addMailingAddressFields(address)
        }

        private fun selectCreateErrors(errors: Storefront.CustomerUserErrorQuery) {
            errors.f().g()
        }

        // Mutation wrapper
        fun deleteAddressMutation(
            customerAccessToken: String, addressId: ID,
            shopContext: Map<String, Any?>?,
        ): Storefront.MutationQuery =
            Storefront.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildDeleteAddress(customerAccessToken, addressId, mut)
            }

        private fun buildDeleteAddress(token: String, addressId: ID, mut: Storefront.MutationQuery) {
            // m takes the token and the address id, with no input object.
            mut.m(token, addressId) { result -> selectDeletePayload(result) }
        }

        private fun selectDeletePayload(result: Storefront.CustomerAddressDeletePayloadQuery) {
            // The delete result has only an error branch, so nothing is selected on success.
            result.e { errors -> selectDeleteErrors(errors) }
        }

        private fun selectDeleteErrors(errors: Storefront.CustomerUserErrorQuery) {
            errors.f().g()
        }

        // Mutation wrapper
        fun setDefaultAddressMutation(
            customerAccessToken: String, addressId: ID, shopContext: Map<String, Any?>?
        ): Storefront.MutationQuery =
            Storefront.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildSetDefaultAddress(addressId, customerAccessToken, mut)
            }

        private fun buildSetDefaultAddress(addressId: ID, token: String, mut: Storefront.MutationQuery) {
            // j receives the address id first and the token second, the reverse of the token-first
            // order used by k, i and m.
            mut.j(addressId, token) { result -> selectSetDefaultPayload(result) }
        }

        private fun selectSetDefaultPayload(result: Storefront.CustomerDefaultAddressUpdatePayloadQuery) {
            // As with the delete payload, only an error branch is selected here.
            result.e { errors -> selectSetDefaultErrors(errors) }
        }
    }
}
