package app.storefront

import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

/** Wrappers for customer address mutations. */
class CustomerAddressMutations {
    companion object {
        /**
         * All error handlers have the same shape: g is called on the result of f, and nothing else
         * in the list is read.
         */
        private fun throwOnSetDefaultErrors(errors: Storefront.CustomerUserErrorQuery) {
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
            // Setter letters do not follow parameter order: city goes to b, country to c, zip to
            // d, province to e, address1 to f, firstName to g, lastName to h, company to i,
            // address2 to j, phone to k. Null fields are passed through unchanged.
            val input = Storefront.MailingAddressInput()
                .b(city).c(country).d(zip).e(province)
                .f(address1).g(firstName).h(lastName).i(company)
                .j(address2).k(phone)
            // The shop context becomes the context inputs for the mutation; a null context passes
            // an empty list.
            return Storefront.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildCreateAddress(customerAccessToken, addressId, input, mut)
            }
        }

        private fun buildCreateAddress(token: String, addressesId: ID, input: Storefront.MailingAddressInput, mut: Storefront.MutationQuery) {
            // k takes the token, then the address id, then the input; results go through the
            // handle/store/throw chain below.
            mut.k(token, addressesId, input) { result ->
                handleCreatePayload(result)
            }
        }

        private fun handleCreatePayload(result: Storefront.CustomerAddressUpdatePayloadQuery) {
            result.e { address -> storeCreatedAddress(address) }.f { errors -> throwOnCreateErrors(errors) }
        }

        private fun storeCreatedAddress(address: Storefront.MailingAddressQuery) {
            // Both the by-id and token-only paths send a returned address to
            // ProductQueries.addMailingAddressFields.
            ProductQueries.addMailingAddressFields(address)
        }

        private fun throwOnCreateErrors(errors: Storefront.CustomerUserErrorQuery) {
            errors.f().g()
        }

        // Mutation wrapper
        fun updateAddressMutation(
            customerAccessToken: String, firstName: String?, lastName: String?,
            company: String?, address1: String?, address2: String?, city: String?,
            country: String?, province: String?, zip: String?, phone: String?,
            shopContext: Map<String, Any?>?
        ): Storefront.MutationQuery {
            val input = Storefront.MailingAddressInput()
                .b(city).c(country).d(zip).e(province)
                .f(address1).g(firstName).h(lastName).i(company)
                .j(address2).k(phone)
            // This builds the same input as updateAddressByIdMutation but sends no address id, and
            // calls i instead of k.
            return Storefront.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildUpdateAddress(customerAccessToken, input, mut)
            }
        }

        private fun buildUpdateAddress(token: String, input: Storefront.MailingAddressInput, mut: Storefront.MutationQuery) {
            mut.i(token, input) { result -> handleUpdatePayload(result) }
        }

        private fun handleUpdatePayload(result: Storefront.CustomerAddressCreatePayloadQuery) {
            result.e { address -> storeUpdatedAddress(address) }.f { errors -> throwOnUpdateErrors(errors) }
        }

        private fun storeUpdatedAddress(address: Storefront.MailingAddressQuery) {
            ProductQueries.addMailingAddressFields(address)
        }

        private fun throwOnUpdateErrors(errors: Storefront.CustomerUserErrorQuery) {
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
            mut.m(token, addressId) { result -> handleDeletePayload(result) }
        }

        private fun handleDeletePayload(result: Storefront.CustomerAddressDeletePayloadQuery) {
            // The delete result has only an error branch, so nothing is stored on success.
            result.e { errors -> throwOnDeleteErrors(errors) }
        }

        private fun throwOnDeleteErrors(errors: Storefront.CustomerUserErrorQuery) {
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
            // j takes the address id before the token, the reverse of k and m.
            mut.j(addressId, token) { result -> handleSetDefaultPayload(result) }
        }

        private fun handleSetDefaultPayload(result: Storefront.CustomerDefaultAddressUpdatePayloadQuery) {
            result.e { errors -> throwOnSetDefaultErrors(errors) }
        }
    }
}
